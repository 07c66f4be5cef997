/*
 * Maps a city record whose name is searched case-insensitively and labelled Ciudad.
 */
package ejemplo;

import anotaciones.ColumnaBD;
import anotaciones.ColumnaJava;

public class Ciudad {
	public int id;
	@ColumnaBD(filtro = true, condicional = "ilike")
	@ColumnaJava(label = "Ciudad")
	public String nombre;
}
