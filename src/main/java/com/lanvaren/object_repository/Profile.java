/*
 * Holds profile data as plain strings and ints. getAge is the only derived value: it is computed
 * from birthday on each call and never stored, so changing birthday changes the age at once. A
 * profile carries both a profilePicture string and a Picture object, and the two are set
 * independently.
 */
package com.lanvaren.object_repository;

import com.lanvaren.auxiliary_components.Utils;

/**
 * Objeto do perfil
 */
public class Profile {

    String firstName;

    String gender;

    String birthday;

    String relationshipStatus;

    int timezone;

    String email;

    String locale;

    int id;

    String profilePicture;

    Picture picture;

    String uuid;

    public Profile() {

    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(String value) {
        this.firstName = value;
    }

    public String getGender() {
        return this.gender;
    }

    public void setGender(String value) {
        this.gender = value;
    }

    public String getBirthday() {
        return this.birthday;
    }

    /**
     * Obtem a idade do cliente calculada a partir da data de nascimento.
     * @return idade calculada, ou 0 se a data estiver ausente ou for inválida.
     */
    public int getAge() {
        int age = 0;
        try {
            // A null or empty birthday skips the calculation, so the result stays 0.
            if (birthday != null && !birthday.equals("")) {
                // A birthday longer than ten characters is cut to its first ten; one shorter than
                // ten makes substring throw, and the catch turns that into 0.
                age = Utils.AgeCalculator.calculateAgeFromDateOfBirth(birthday.substring(0,10));
            }
        } catch (Exception e) {
            // mantém 0 se a data for inválida
        }

        return age;
    }

    public void setBirthday(String value) {
        this.birthday = value;
    }

    public String getRelationshipStatus() {
        return this.relationshipStatus;
    }

    public void setRelationshipStatus(String value) {
        this.relationshipStatus = value;
    }

    public int getTimezone() {
        return this.timezone;
    }

    public void setTimezone(int value) {
        this.timezone = value;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public String getLocale() {
        return this.locale;
    }

    public void setLocale(String value) {
        this.locale = value;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public String getProfilePicture() {
        return this.profilePicture;
    }

    public void setProfilePicture(String value) {
        this.profilePicture = value;
    }

    public Picture getPicture() {
        return this.picture;
    }

    public void setPicture(Picture value) {
        this.picture = value;
    }
}
