package com.weldanor.turnosdroid.MyFit;

/**
 * One workout: an entry of the res/raw/myfit catalogue, or a stored result with its score and
 * unit. type is T time, W weight, R rounds or M the rest.
 */
public class Wod {
	public String id;
	public String name;
	public String detalle;
	public String score;
	public String type;
	public String unidad;

	public Wod(String id, String name, String detalle, String score, String type, String unidad) {
		this.id = id;
		this.name = name;
		this.detalle = detalle;
		this.score = score;
		this.type = type;
		this.unidad = unidad;
	}
}
