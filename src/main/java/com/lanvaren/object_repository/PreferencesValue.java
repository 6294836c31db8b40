package com.lanvaren.object_repository;

/**
 * Objetos de confgurações que variam em seus valores. Ex: distance, ProfileAge,ProfileGender (int)
 *                                            Ex: notify Match, notify Chat, ProfileGender (bool
 */
public class PreferencesValue {

    /**
     * Only the field that matches the constructor used is set. The others stay false, 0 or 0.0f,
     * so the wrong getter quietly returns that default.
     */
    private boolean status;
    private int value;
    private float valueFloat;
    /**
     * type is public and can be changed after construction.
     */
    public String type;

    /**
     * Construtor para valores com status (Boleans). Ex: Notificar quando der Match.
     * @param status onOff
     * @param type Preference type
     */
    public PreferencesValue(boolean status, String type){
        this.status = status;
        this.type=type;
    }

    /**
     * Construtor para valor unico. Ex: distance. Gender.
     * @param value valor
     * @param type Preference type
     */
    public PreferencesValue(int value, String type){
        this.value = value;
        this.type=type;
    }

    /**
     * Construtor para valor float unico. Ex: distance. Gender.
     * @param value valor
     * @param type Preference type
     */
    public PreferencesValue(float value, String type){
        this.valueFloat = value;
        this.type=type;
    }

    /**
     * Construtor para valores de range. Ex: profileAge
     * @param minMaxValue Valores do intervalo (não são armazenados)
     * @param type Tipo que o setting pertence
     */
    public PreferencesValue(int[] minMaxValue, String type){
        // status, value and valueFloat all keep their defaults.
        this.type=type;
    }

    /**
     * Resgata valores boleanos. Like switch button. Ex. Notifica quando houver match (Sim ou Não)
     * @return Valor Boleano do setting.
     */
    public boolean getBooleanStatus(){
        return this.status;
    }

    /**
     * Resgate valores de unico int. Ex. Distância.
     * @return valor do setting.
     */
    public int getSingleIntValue(){
        return this.value;
    }

    /**
     * Resgata  valor float.
     * @return valor float do setting
     */
    public float getValueFloat(){
        return this.valueFloat;
    }

}
