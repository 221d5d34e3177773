/*
 * Data holder for one structure record with six string fields and a getLatLon helper that parses
 * the coordinate text into a map position.
 */
package com.demo.uniservice;

import com.google.android.gms.maps.model.LatLng;

// CLASSE STRUTTURA
public class Struttura {
    private String codice;
    private String descrizione;
    private String coordinate;
    private String etichetta;
    private String colore;
    private String indirizzo;

    /**
     * Sets only etichetta; every other field stays null until its setter runs.
     */
    public Struttura(String etichetta) {
        this.etichetta = etichetta;
    }

    public Struttura() {}

    public String getCodice() {
        return codice;
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public String getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(String coordinate) {
        this.coordinate = coordinate;
    }

    public String getEtichetta() {
        return etichetta;
    }

    public void setEtichetta(String etichetta) {
        this.etichetta = etichetta;
    }

    public String getColore() {
        return colore;
    }

    public void setColore(String colore) {
        this.colore = colore;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    /**
     * Expects "lat,lon"; "42.1, 12.8" splits into two parts that trim and parse to LatLng(42.1,
     * 12.8). A missing comma throws ArrayIndexOutOfBoundsException, non-numbers
     * NumberFormatException, and a null coordinate NullPointerException.
     */
    public LatLng getLatLon() {
        String[] values = coordinate.split(",");

        return new LatLng(Double.parseDouble(values[0].trim()), Double.parseDouble(values[1].trim()));
    }
}
