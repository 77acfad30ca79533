/*
 * Holds one booked turn with its ids and display texts, and derives three labels from the ids.
 * getEstadof maps estado_id to a status name, setAbonof picks the abono text from estado_id and
 * abono_id, and setAgendaf builds the agenda label from clase_id and sede_id. These formatting
 * calls read the ids at call time, so the ids have to be set first.
 */
package com.weldanor.turnosdroid.Model;

public class Turnos {

	Integer Id = 0;
	Integer Orden;
	String dia_hora = "";
	String fyh = "";
	Integer abono_id = 0;
	Integer clase_id = 0;
	Integer sede_id = 0;
	Integer estado_id = 0;
	String agenda = "";
	String abono = "";
	String clase = "";
	String sede = "";

	/**
	 * Indexed by estado_id: entries 1, 2 and 3 have names, 0 and 4 to 7 give empty text, and any
	 * value outside 0..7 throws.
	 */
	private String[] estados = {"","Reservado","Cancelado","Asistido","","","",""};

	public Integer getId(){
		return Id;
	}
	public void setId(Integer id){
		Id = id;
	}
	public String getDia_hora(){
		return dia_hora;
	}
	public void setDia_hora(String dia_hora){
		this.dia_hora = dia_hora;
	}
	public Integer getAbono_id(){
        return abono_id;
    }
	public void setAbono_id(Integer abono_id){
        this.abono_id = abono_id;
    }
	public Integer getClase_id(){
        return clase_id;
    }
	public void setClase_id(Integer clase_id){this.clase_id = clase_id;}
	public Integer getEstado_id(){
        return estado_id;
    }
	public void setEstado_id(Integer estado_id){this.estado_id = estado_id;}
	public String getAgenda(){
		return agenda;
	}
	public void setAgenda(String agenda){this.agenda = agenda;}
	public String getAbono(){return abono;}
	public void setAbono(String abono){this.abono = abono;}
	public String getClase(){
		return clase;
	}
	public void setClase(String clase){this.clase = clase;}
	public Integer getOrden(){
		return Orden;
	}
	public void setOrden(Integer orden){
		Orden = orden;
	}
	public String getSede(){return sede;}
	public void setSede(String sede){this.sede = sede;}
	public Integer getSede_id(){return sede_id;}
	public void setSede_id(Integer sede_id){this.sede_id = sede_id;}
	public String getFyh(){return fyh;}
	public void setFyh(String fyh){this.fyh = fyh;}
	public String getEstadof(){
		// estado_id is unboxed, so a null value passed to setEstado_id throws NullPointerException
		// here.
		return estados[estado_id];
	}
	/**
	 * A cancelled turn (estado_id 2) gets an empty abono. Otherwise a positive abono_id takes
	 * abonotxt, 0 gives "Pendiente de Pago", and a negative id leaves abono unchanged; for
	 * example, estado 1 with abono_id 0 gives "Pendiente de Pago".
	 */
	public void setAbonof(String abonotxt){if(estado_id == 2){
											abono = "";
										}else {
										if(abono_id > 0) {
											abono = abonotxt;
										}else{
										    if(abono_id == 0){
											    abono = "Pendiente de Pago";
										    }
										}
	}}
	/**
	 * A positive clase_id picks the class text over the agenda text, and a positive sede_id
	 * appends the site in brackets: clase_id 3, sede_id 2 with "Yoga", "A" and "Centro" gives
	 * "Yoga (Centro)".
	 */
	public void setAgendaf(String clasetxt, String agendatxt, String sedetxt){
		if(clase_id>0){agenda = clasetxt;}else{agenda=agendatxt;}
		if(sede_id>0){agenda = agenda + " (" + sedetxt +")";}
	}

}
