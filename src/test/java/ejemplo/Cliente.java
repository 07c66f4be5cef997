/*
 * Maps a client record. Filters match nombre case-insensitively and dni by equality.
 */
package ejemplo;

import java.util.Date;

import anotaciones.ColumnaBD;
import anotaciones.ColumnaJava;

public class Cliente {
	public int id;
	@ColumnaBD(filtro = true, condicional = "ilike")
	@ColumnaJava(label = "Nombre")
	public String nombre;
	@ColumnaBD(filtro = true)
	@ColumnaJava(label = "DNI")
	public String dni;
	@ColumnaJava(label = "Saldo")
	public double saldo;
	@ColumnaJava(label = "Activo")
	public boolean activo;
	@ColumnaJava(label = "Alta")
	public Date alta = new Date();
	/**
	 * Stored as an integer column, cli_ciudad, with a foreign key to ciudad's id. Loaded tables
	 * append the city's id and name after the client's own columns.
	 */
	@ColumnaBD(tipo = "integer", tabla_maestra = Ciudad.class)
	public Ciudad ciudad;
}
