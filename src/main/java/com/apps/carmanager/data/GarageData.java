/*
 * Serializable record of one garage entry for a car: a date, a price, one Boolean flag for each
 * maintenance, tyre, brake, fluid and light item, and a free-text note. A single positional
 * constructor sets every field.
 */
package com.apps.carmanager.data;

import java.io.Serializable;

public class GarageData implements Serializable {
	public String date;
	public String carId;
	
	/**
	 * The flags are Boolean objects, so each one can be null as well as true or false, and code
	 * reading them must allow for null before unboxing.
	 */
	public Boolean
 	liquidoRefrigerante, 
 	rabboccoOlio, 
 	cambioOlio, 
 	ricaricaBatteria, 
 	cambioBatteria, 
 	gonfiaGomme;  
	
	public Boolean
	gommaAntDes,
	gommaAntDesNuova,
	gommaAntSin,
	gommaAntSinNuova,
	gommaPosDes,
	gommaPosDesNuova,
	gommaPosSin,
	gommaPosSinNuova,
	gommeTermiche;
	
	public Boolean pastiglieFreni, liquidoFreni, liquidoClima;

	public Boolean filtro, cinghie;
	
	// Luce
	public Boolean 
	luceAntDes,
	luceAntSin,
	lucePosDes,
	lucePosSin,
	luceAntDes_Pos,
	luceAntSin_Pos,
	lucePosDes_Pos,
	lucePosSin_Pos;
	
	public Boolean luceFreni, luceAbbaglianti, luceNebbia;
	public String note;
	/**
	 * prezzo is a primitive float, so unlike the flags it always has a value.
	 */
	public float prezzo;
	
    /**
     * All 31 flags are positional Boolean parameters, so swapping two arguments still compiles.
     * Callers must follow this exact order, which matches the order of the field declarations.
     */
    public GarageData (
    		String carId,
    		String date,
    		float prezzo,
    		Boolean liquidoRefrigerante,
    		Boolean rabboccoOlio,
    		Boolean cambioOlio,
    		Boolean ricaricaBatteria,
    		Boolean cambioBatteria,
    		Boolean gonfiaGomme,
    		
    		Boolean gommaAntDes,
    		Boolean gommaAntDesNuova,
    		Boolean gommaAntSin,
    		Boolean gommaAntSinNuova,
    		Boolean gommaPosDes,
    		Boolean gommaPosDesNuova,
    		Boolean gommaPosSin,
    		Boolean gommaPosSinNuova,
    		Boolean gommeTermiche,
    		
    		Boolean pastiglieFreni,
    		Boolean liquidoFreni,
    		Boolean liquidoClima,
    		Boolean filtro,
    		Boolean cinghie,
    		
    		Boolean luceAntDes,
    		Boolean luceAntSin,
    		Boolean lucePosDes,
    		Boolean lucePosSin,
    		Boolean luceAntDes_Pos,
    		Boolean luceAntSin_Pos,
    		Boolean lucePosDes_Pos,
    		Boolean lucePosSin_Pos,
    		Boolean luceFreni,
    		Boolean luceabbaglianti,
    		Boolean luceNebbia,
    		
    		String note
    		) 
    {
    	this.carId = carId;
    	this.date = date;
    	this.prezzo = prezzo;
    	this.liquidoRefrigerante = liquidoRefrigerante; 
    	this.rabboccoOlio = rabboccoOlio; 
    	this.cambioOlio = cambioOlio; 
    	this.ricaricaBatteria = ricaricaBatteria; 
    	this.cambioBatteria = cambioBatteria; 
    	this.gonfiaGomme = gonfiaGomme;  
    	
    	this.gommaAntDes = gommaAntDes;
    	this.gommaAntDesNuova = gommaAntDesNuova;
    	this.gommaAntSin = gommaAntSin;
    	this.gommaAntSinNuova = gommaAntSinNuova;
    	this.gommaPosDes = gommaPosDes;
    	this.gommaPosDesNuova = gommaPosDesNuova;
    	this.gommaPosSin = gommaPosSin;
    	this.gommaPosSinNuova = gommaPosSinNuova;
    	this.gommeTermiche = gommeTermiche;
    	
    	this.pastiglieFreni = pastiglieFreni;
    	this.liquidoFreni = liquidoFreni;
    	this.liquidoClima = liquidoClima;
    	this.filtro = filtro;
    	this.cinghie = cinghie;
    	
    	this.luceAntDes = luceAntDes; 
    	this.luceAntSin = luceAntSin; 
    	this.lucePosDes = lucePosDes; 
    	this.lucePosSin = lucePosSin;
    	this.luceAntDes_Pos = luceAntDes_Pos; 
    	this.luceAntSin_Pos = luceAntSin_Pos; 
    	this.lucePosDes_Pos = lucePosDes_Pos; 
    	this.lucePosSin_Pos = lucePosSin_Pos; 
    	this.luceFreni = luceFreni; 
    	// The parameter is spelled luceabbaglianti in lower case but fills luceAbbaglianti.
    	this.luceAbbaglianti = luceabbaglianti; 
    	this.luceNebbia = luceNebbia; 
    	this.note = note;
    }
}
