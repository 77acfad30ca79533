/*
 * Holds one reservation's fields as plain values, with getters and setters and no logic linking
 * them.
 */
package com.weldanor.turnosdroid.Model;

public class Reservas {

	String Id = "";
	String Dia = "";
	String Clase = "";
	String Clase_id = "";
	int Tipo =0;
	String Extra = "";
	/**
	 * Starts at 0, and setDisable only ever sets it to 1; nothing here clears it again.
	 */
	int disable =0;
	String Date = "";
	String Time = "";
	/**
	 * Stays null until setIdL, which parses a decimal string and throws NumberFormatException on
	 * any other input.
	 */
	Long IdL;



	public String getId(){
		return Id;
	}
    public String getDate(){return Date;}
	public String getTime(){return Time;}
	public String getDia(){return Dia;}
	public String getClase(){return Clase;}
	public String getClase_id(){return Clase_id;}
	public String getExtra(){return Extra;}
	public int getDisable(){return disable;}
	public int getTipo(){return Tipo;}
	public Long getIdL(){return IdL;}

	public void setId(String x){Id = x;}
	public void setTipo(int x){Tipo = x;}
	public void setExtra(String x){Extra = x;}
	public void setDisable(){disable=1;}
    public void setDia(String x){Dia=x;}
	public void setClase(String x){Clase = x;}
	public void setClase_id(String x){Clase_id = x;}
	public void setTime(String x){Time = x;}
	public void setDate(String x){Date = x;}
	public void setIdL(String x){IdL = Long.parseLong(x);}
}
