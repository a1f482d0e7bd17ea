/*
 * Table and column names for the database named by DATABASE_NAME, grouped by table, so schema and
 * query code share one spelling of each name.
 */
package com.apps.carmanager.data;

public final class DatabaseConstants {                                                                                                                  
    
    public static final String 
    	TABLE_CAR = "car",
    	CAR_ID = "id",
    	CAR_NUM = "num",
    	CAR_TARGA = "car_targa",
    	CAR_IMAGE = "car_image",
    	CAR_ICON = "car_icon",
    	CAR_KM = "car_km",
    	CAR_FUEL = "car_fuel",
    	CAR_CAPACITY = "car_capacity",
    	CAR_YEAR = "car_year",
    	CAR_CAVALLI = "car_cavalli",
    	CAR_CILINDRATA = "car_cilindrata";
    
    /**
     * PIT_CAR_ID holds the same string "id" as CAR_ID, while the pit's own key is PIT_ID, so a
     * query joining car and pit must qualify "id" by table name.
     */
    public static final String
    	TABLE_PIT = "pit",
		PIT_ID = "pit_id",
		PIT_CAR_ID = "id",
		PIT_DATE = "date",
		PIT_QUANTITY = "quantity",
		PIT_PRICE = "price",
		PIT_TOTAL = "total",
		PIT_KM = "km",
		PIT_POSITION = "position", 
		PIT_EMPTY = "empty",
		PIT_INVALID = "invalid";
    
    public static final String TABLE_INFO = "info";
    
    /**
     * INFO_ID is also "id", and INFO_CAR, GARAGE_CAR, DATEGARAGE_CAR and DEADLINE_CAR all share
     * the column name "car".
     */
    public static final String
    	INFO_ID = "id",
    	INFO_CAR = "car",
    	INFO_TYPE = "type" , 
    	INFO_IMPORT="import" , 
   		INFO_DATE="date";

    public static final String TABLE_GARAGE = "garage";
    
    /**
     * These column strings differ from the GarageData field names (for example "nuovaGommaAntDes"
     * against gommaAntDesNuova, or "gonfiaGomma" against gonfiaGomme), so each one has to be
     * mapped by hand.
     */
    public static final String
    	GARAGE_CAR = "car",
    	GARAGE_DATE = "dateGarage",
    	GARAGE_RABBOCCO_OLIO = "rabboccoOlio",
    	GARAGE_CAMBIO_OLIO = "cambioOlio",
    	GARAGE_RICARICA_BATTERIA = "ricaricaBatteria",
    	GARAGE_CAMBIO_BATTERIA = "cambioBatteria",
    	GARAGE_GONFIA_GOMME = "gonfiaGomma",
    	GARAGE_PASTIGLIE_FRENI = "pastiglieFreni", 
    	GARAGE_LIQUIDO_FRENI = "liquidoFreni",
    	GARAGE_LIQUIDO_CLIMA = "liquidoClima",
    	GARAGE_LIQUIDO_REFRIGERANTE = "liquidoRefrigerante",
    	GARAGE_FILTRO = "filtro",
    	GARAGE_CINGHIE = "cinghie",
    	GARAGE_LUCE_ANTDES = "luceAntDes",
    	GARAGE_LUCE_ANTDES_POS = "luceAntDesPos",
    	GARAGE_LUCE_ANTSIN_POS = "luceAntSinPos",
    	GARAGE_LUCE_POSDES_POS = "lucePosDesPos",
    	GARAGE_LUCE_POSSIN_POS = "lucePosSinPos",
    	GARAGE_LUCE_ANTSIN = "luceAntSin",
    	GARAGE_LUCE_POSDES = "lucePosDes",
    	GARAGE_LUCE_POSSIN= "lucePosSin",
    	GARAGE_LUCE_FRENI = "luceFreni", 
    	GARAGE_LUCE_ABBAGLIANTI = "luceAbbaglianti", 
    	GARAGE_LUCE_NEBBIA = "luceNebbia", 
    	GARAGE_NUOVAGOMMA_ANTDES = "nuovaGommaAntDes",
    	GARAGE_NUOVAGOMMA_ANTSIN = "nuovaGommaAntSin",
    	GARAGE_NUOVAGOMMA_POSDES = "nuovaGommaPosDes",
    	GARAGE_NUOVAGOMMA_POSSIN = "nuovaGommaPosSin",
    	GARAGE_CAMBIOGOMMA_ANTDES = "cambioGommaAntDes",
    	GARAGE_CAMBIOGOMMA_ANTSIN = "cambioGommaAntSin",
    	GARAGE_CAMBIOGOMMA_POSDES = "cambioGommaPosDes",
    	GARAGE_CAMBIOGOMMA_POSSIN = "cambioGommaPosSin",
    	GARAGE_TIPOGOMMA_TERMICA = "tipoGommaTermica",
    	GARAGE_NOTE = "note";
    
    /**
     * The table name "dateGarage" is the same string as the GARAGE_DATE column, while this table's
     * own date column is "garage_date".
     */
    public static final String TABLE_DATEGARAGE = "dateGarage";
    
    public static final String
    	DATEGARAGE_CAR = "car",
    	DATEGARAGE_DATE = "garage_date",
    	DATEGARAGE_PRICE = "price";

    public static final String TABLE_DEADLINE = "deadline";
    
    public static final String
		DEADLINE_ID = "id",
		DEADLINE_CAR = "car",
		DEADLINE_DATE = "date";
    
	public static final String DATABASE_NAME = "dbCarManagement";
	
}
