package com.weldanor.turnosdroid.Model;

public class Agendas {
  String Id = "";
  String Detalle = "";
  /**
   * Orden stays null until setOrden is called.
   */
  Long Orden;

  public String getId() {
    return Id;
  }

  public String getDetalle() {
    return Detalle;
  }

  public Long getOrden() {
    return Orden;
  }

  /**
   * If x is not a decimal long, parseLong throws NumberFormatException.
   */
  public void setOrden(String x) {
    Orden = Long.parseLong(x);
  }

  public void setId(String x) {
    Id = x;
  }

  public void setDetalle(String x) {
    Detalle = x;
  }
}
