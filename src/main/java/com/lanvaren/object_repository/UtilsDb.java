package com.lanvaren.object_repository;

/**
 * Local flags of the user, as stored in utils_table: whether the main tutorial was shown, the
 * rate-us counter (alertLike, -1 once the user chose not to be asked again) and whether the
 * delete-flirt alert was shown. All 0 until set.
 */
public class UtilsDb {

    int bleenkerId;

    int tutorial;

    int alertLike;

    int alertDeleteFlirt;

    public UtilsDb() {

    }

    public UtilsDb(int bleenkerId, int tutorial, int alertLike, int alertDeleteFlirt) {
        this.bleenkerId = bleenkerId;
        this.tutorial = tutorial;
        this.alertLike = alertLike;
        this.alertDeleteFlirt = alertDeleteFlirt;
    }

    public int getBleenkerId() {
        return this.bleenkerId;
    }

    public void setBleenkerId(int value) {
        this.bleenkerId = value;
    }

    public int getTutorial() {
        return this.tutorial;
    }

    public void setTutorial(int value) {
        this.tutorial = value;
    }

    public int getAlertLike() {
        return this.alertLike;
    }

    public void setAlertLike(int value) {
        this.alertLike = value;
    }

    public int getAlertDeleteFlirt() {
        return this.alertDeleteFlirt;
    }

    public void setAlertDeleteFlirt(int value) {
        this.alertDeleteFlirt = value;
    }
}
