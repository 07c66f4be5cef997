/*
 * Maps Java objects to PostgreSQL tables by reflection, building SQL from class and field names
 * and running it over one static connection. Tables take the lowercased class name, and columns
 * take the first three lowercased letters of the class, an underscore and the field name. Fields
 * of type int, String, double, boolean and Date hold values; any other field holds the id of the
 * object it refers to. Each database operation calls conectar, runs its statement and calls
 * desconectar. select fills the static joins list and query parts, which cargarTabla and
 * cargarComboBox read to rebuild objects before clearing joins.
 */
package modelo;

import anotaciones.ColumnaBD;
import anotaciones.ColumnaJava;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class Persistencia {

	/**
	 * Set by conectar and closed by desconectar. Every database method reuses these shared
	 * references, so only one connection is held at a time.
	 */
	public static Connection conexion;
	public static Statement stm;
	/**
	 * Holds objects built for the current result row until setComposicion attaches them to a
	 * later-built object that refers to them. It is cleared after each load.
	 */
	public static ArrayList<Object> listaComposicion = new ArrayList<Object>();
	/**
	 * These query parts are reset by select and extended by construirCampos: where gains one
	 * quoted condition per filter field and order gains one sort column followed by ', '.
	 */
	public static String sql = "SELECT ";
	public static String where = "WHERE ";
	public static String order = " ORDER BY ";
	public static String join = "";
	/**
	 * Lists the classes in the current select: the main class first, then each referenced type in
	 * field order. select only adds to it; it is emptied only at the end of cargarTabla and
	 * cargarComboBox.
	 */
	static ArrayList<Class<?>> joins = new ArrayList<>();
	/**
	 * Keeps the last failure from conectar so that callers can print or rethrow it after conectar
	 * returns false.
	 */
	public static SQLException excepcion = null;

	/**
	 * Opens and closes one connection to report whether the stored credentials work; on failure it
	 * prints the exception kept by conectar.
	 */
	public static void probarConexion() {
		if (conectar()) {
			System.out.println("CONECTADO AL SERVIDOR: " + new CargarCredenciales().getProperty("servidor") + " DATABASE: "
					+ new CargarCredenciales().getProperty("nombre_bd"));
			desconectar();
		} else {
			System.err.println("ERROR DE CONEXIÓN");
			excepcion.printStackTrace();
		}
	}

	/**
	 * Concatenates every CREATE TABLE statement and runs them in one execute call. A table named
	 * in a foreign key must therefore appear earlier in the list than the class that references
	 * it. A failure is only printed.
	 */
	public static void crearTablas(ArrayList<Class<?>> listaClases) {
		String sql = "";
		for (int i = 0; i < listaClases.size(); i++) 
			sql += create(listaClases.get(i));
		System.out.println(sql);
		if (!conectar())
			return;
		try {
			stm.execute(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		desconectar();
	}

	// Duplica las comillas simples para usar el valor dentro de un literal SQL
	private static String escapar(Object valor) {
		return String.valueOf(valor).replace("'", "''");
	}

	/**
	 * Builds an INSERT from every declared field except a simple field named id, writing each
	 * value as quoted text. For a Producto with id, nombre "it's" and stock 30 the result is
	 * INSERT INTO producto (pro_nombre,pro_stock) VALUES ('it''s','30').
	 */
	public static String insert(Object object) {
		String sql = "INSERT INTO " + object.getClass().getSimpleName().toLowerCase() + " (";
		String valores = " VALUES (";
		for (Field field : object.getClass().getDeclaredFields())
			if (!field.getName().equals("id") & comun(field.getType())) {
				field.setAccessible(true);
				sql += object.getClass().getSimpleName().substring(0, 3).toLowerCase() + "_" + field.getName() + ",";
				try {
					valores += "'" + escapar(field.get(object)) + "'" + ",";
				} catch (IllegalArgumentException | IllegalAccessException e) {
					e.printStackTrace();
				}
			} else if (!comun(field.getType())) {
				field.setAccessible(true);
				sql += object.getClass().getSimpleName().substring(0, 3).toLowerCase() + "_" + field.getName() + ",";
				try {
					valores += "'" + field.getType().getField("id").get(field.get(object)) + "'" + ",";
					System.out.println("val" + valores);
				} catch (IllegalArgumentException | NoSuchFieldException | SecurityException | IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		// Drops the trailing comma from both lists before closing the parentheses.
		sql = sql.substring(0, sql.length() - 1) + ")";
		valores = valores.substring(0, valores.length() - 1) + ")";
		sql = sql + valores;
		return sql;
	}

	/**
	 * Builds an UPDATE that sets every field except a simple id, quoting values as insert does,
	 * and matches the row by the first declared field. With id 5 the same Producto gives UPDATE
	 * producto SET pro_nombre='it''s', pro_stock='30' WHERE pro_id=5.
	 */
	public static String update(Object object) {
		String sql = "UPDATE " + object.getClass().getSimpleName().toLowerCase();
		String sql1 = " SET";
		String where = " WHERE ";

		try {
			for (Field field : object.getClass().getDeclaredFields()) {
				field.setAccessible(true);
				if (!field.getName().equals("id") & comun(field.getType())) {

					sql1 += " " + object.getClass().getSimpleName().substring(0, 3).toLowerCase() + "_"
							+ field.getName() + "=" + "'" + escapar(field.get(object)) + "'" + ",";
				} else if (!comun(field.getType())) {

					sql1 += " " + object.getClass().getSimpleName().substring(0, 3).toLowerCase() + "_"
							+ field.getName() + "=" + "'" + field.getType().getField("id").get(field.get(object)) + "'"
							+ ",";

				}

			}

			// The key value comes from whichever field reflection lists first, so the id field is
			// expected to be declared first.
			Field f = object.getClass().getDeclaredFields()[0];
			f.setAccessible(true);

			where += object.getClass().getSimpleName().substring(0, 3).toLowerCase() + "_id=" + f.get(object);

			sql1 = sql1.substring(0, sql1.length() - 1);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return sql + sql1 + where;
	}

	/**
	 * Builds DELETE FROM  producto WHERE pro_id=5 from the public id field. getField finds only
	 * public fields; if the lookup fails, the error is printed and the statement ends in ' WHERE
	 * '.
	 */
	public static String delete(Object object) {
		String sql = "DELETE FROM  " + object.getClass().getSimpleName().toLowerCase();
		String where = " WHERE ";
		try {
			Field f = object.getClass().getField("id");
			f.setAccessible(true);
			where += object.getClass().getSimpleName().substring(0, 3).toLowerCase() + "_id=" + f.get(object);
		} catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
		return sql + where;
	}

	/**
	 * Returns one select item per simple field in the form alias.pre_field AS alias_field, each
	 * followed by ', '. For field nombre of Producto under alias producto this is
	 * producto.pro_nombre AS producto_nombre. As a side effect, it appends to the static where and
	 * order for any field whose ColumnaBD has filtro set.
	 */
	public static String construirCampos(Class<?> clase, String alias, String dato) {
		String campos = "";

		for (Field f : clase.getDeclaredFields()) {
			if (comun(f.getType()))
				campos += alias + "." + f.getDeclaringClass().getSimpleName().toLowerCase().substring(0, 3) + "_"
						+ f.getName() + " AS " + alias + "_" + f.getName() + ", ";
			if (f.isAnnotationPresent(ColumnaBD.class)) {
				ColumnaBD columna = f.getAnnotation(ColumnaBD.class);

				if (columna.filtro()) {
					// A single quote in where means an earlier condition and its quoted value are
					// already there, so the annotation's AND_OR connector goes between the two.
					// The first condition gets no connector.
					if (where.contains("'"))
						where += columna.AND_OR();

					where += alias + "." + f.getDeclaringClass().getSimpleName().toLowerCase().substring(0, 3) + "_"
							+ f.getName() + " " + columna.condicional() + " ";
					// An ilike condition wraps the value in % wildcards for a case-insensitive
					// substring match, so dato "an" becomes '%an%'. Other operators compare the
					// exact quoted value.
					if (columna.condicional().toLowerCase().contains("ilike"))
						where += "'%" + escapar(dato) + "%' ";
					else
						where += "'" + escapar(dato) + "' ";
					order += alias + "." + f.getDeclaringClass().getSimpleName().toLowerCase().substring(0, 3) + "_"
							+ f.getName() + ", ";
				}
			}
		}
		return campos;
	}

	/**
	 * Resets the shared query parts, then selects the class's columns plus one INNER JOIN per
	 * non-simple field, one level deep. Filter conditions are taken from the main class and the
	 * joined types, all using the same dato. joins receives each class in the order its columns
	 * appear.
	 */
	public static String select(Class<?> clase, String dato) {
		sql = "SELECT ";
		where = "WHERE ";
		order = " ORDER BY ";
		join = "";
		sql += construirCampos(clase, clase.getSimpleName().toLowerCase(), dato);

		joins.add(clase);

		try {
			for (Field f : clase.getDeclaredFields()) {

				if (!comun(f.getType())) {
					// Joins the referenced table under the field name as its alias. For a Pedido
					// field producto of type Producto this adds INNER JOIN producto producto ON
					// ped_producto=producto.pro_id.
					join += " INNER JOIN " + f.getType().getSimpleName().toLowerCase() + " " + f.getName().toLowerCase()
							+ " ON " + f.getDeclaringClass().getSimpleName().substring(0, 3).toLowerCase() + "_"
							+ f.getName().toLowerCase() + "=" + f.getName() + "."
							+ f.getType().getSimpleName().toLowerCase().substring(0, 3) + "_id";
					sql += construirCampos(f.getType(), f.getName(), dato);
					joins.add(f.getType());
				}

			}
		} catch (Exception e) {
			System.err.println("ERROR: Uno de los atributos no se ha inicializado en el constructor por defecto");
			e.printStackTrace();
		}

		// The last two characters dropped from sql and order are the trailing ", " left by
		// construirCampos. Without filter fields there is no WHERE nor ORDER BY.
		return sql.substring(0, sql.length() - 2) + " FROM " + clase.getSimpleName().toLowerCase() + " "
				+ clase.getSimpleName().toLowerCase() + join
				+ (where.equals("WHERE ") ? "" : " " + where + order.substring(0, order.length() - 2)) + ";";
	}

	// Asigna al padre el primer objeto compuesto pendiente del tipo del campo y lo retira de la lista
	public static void setComposicion(Object padre, Field field) {
		try {
			// Matches by simple class name only and takes the first match, so among several
			// pending objects of one type the earliest added wins. If nothing matches, the field
			// keeps its value.
			for (int i = 0; i < listaComposicion.size(); i++) {
				Object composite = listaComposicion.get(i);

				if (field.getType().getSimpleName().equals(composite.getClass().getSimpleName())) {
					field.set(padre, composite);
					listaComposicion.remove(i);
					break;
				}
			}
		} catch (IllegalArgumentException | IllegalAccessException | SecurityException e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * Runs select for the class and filter, then fills the table with one row and listaRegistro
	 * with one rebuilt main object per result row. The table is disabled while it loads.
	 */
	public static void cargarTabla(Class<?> clasetabla, JTable tabla, ArrayList<Object> listaRegistro,
			String datoFiltro) {
		if (!conectar())
			return;
		tabla.setEnabled(false);
		listaRegistro.clear();
		ResultSet resultado;
		try {
			String sql = select(clasetabla, datoFiltro);
			System.out.println(sql);

			resultado = stm.executeQuery(sql);
			DefaultTableModel dtm = (DefaultTableModel) tabla.getModel();
			// A model that already has columns is kept and only emptied. Otherwise a new model is
			// built, with headers and types taken from the classes in joins.
			if (tabla.getModel().getColumnCount() > 0) {
				while (dtm.getRowCount() > 0)
					dtm.removeRow(0);
			} else {
				try {
					Class[] columnTypes = new Class[resultado.getMetaData().getColumnCount()];
					boolean[] columnEditables = new boolean[resultado.getMetaData().getColumnCount()];
					String[] columnas = new String[resultado.getMetaData().getColumnCount()];

					// Each simple field of each class in joins, in select order, matches one
					// result column, because construirCampos emitted exactly one column per such
					// field. The header is the uppercased field name unless a ColumnaJava label
					// overrides it. The outer loop has no step of its own.
					for (int columna = 1; columna <= resultado.getMetaData().getColumnCount();) {
						for (int clase = 0; clase < joins.size(); clase++) {
							for (Field f : joins.get(clase).getDeclaredFields()) {
								if (comun(f.getType())) {
									if (clase > 0 && f.getName().equals("id"))
										columnas[columna - 1] = f.getName().toUpperCase();
									else if (f.getName().equals("id"))
										columnas[columna - 1] = "ID";
									else
										columnas[columna - 1] = f.getName().toUpperCase();

									if (f.isAnnotationPresent(ColumnaJava.class)) {
										ColumnaJava cj = f.getAnnotation(ColumnaJava.class);

										columnas[columna - 1] = cj.label();
									}

									// Boxed types let the JTable choose a renderer per column, for
									// example a check box for Boolean.
									columnTypes[columna - 1] = tipoDatpNativoANuevo(f.getType());
									columnEditables[columna - 1] = false;
									columna++;
								}
							}
						}

					}
					dtm = new DefaultTableModel(null, columnas) {
						private static final long serialVersionUID = 1L;

						public boolean isCellEditable(int row, int column) {
							return columnEditables[column];
						}

						@Override
						public Class<?> getColumnClass(int columnIndex) {
							return columnTypes[columnIndex];
						}
					};

				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}

				tabla.setModel(dtm);

			}
			// One array is reused for every row; addRow copies its values into a new model row.
			Object campos[] = new Object[resultado.getMetaData().getColumnCount()];
			Object actual = null;
			while (resultado.next()) {

				// Las columnas se recorren desde la última, instanciando las clases unidas en orden inverso
				for (int columnIndex = resultado.getMetaData().getColumnCount(); columnIndex > 0;) {
					// Walking joins backwards builds the referenced objects before the main class
					// at index 0. setComposicion therefore finds their instances in
					// listaComposicion, and the loop ends with actual holding the main object.
					for (int claseIndex = joins.size() - 1; claseIndex > -1; claseIndex--) {
						actual = joins.get(claseIndex).getDeclaredConstructor().newInstance();

						// Fields are read backwards too, so each simple field lines up with the
						// column before the previous one; a non-simple field uses no column.
						for (int i = actual.getClass().getDeclaredFields().length - 1; i >= 0; i--) {
							Field f = actual.getClass().getDeclaredFields()[i];

							if (comun(f.getType())) {
								// The read is chosen by the column's PostgreSQL type name. A
								// column of any other type writes neither the field nor its cell,
								// though the index still moves on.
								if (resultado.getMetaData().getColumnTypeName(columnIndex).equals("serial")) {
									f.set(actual, resultado.getInt(columnIndex));
									campos[columnIndex - 1] = resultado.getLong(columnIndex);
								} else if (resultado.getMetaData().getColumnTypeName(columnIndex).equals("varchar")) {
									f.set(actual, resultado.getString(columnIndex));
									campos[columnIndex - 1] = resultado.getString(columnIndex);
								} else if (resultado.getMetaData().getColumnTypeName(columnIndex).equals("float8")) {
									f.set(actual, resultado.getDouble(columnIndex));
									campos[columnIndex - 1] = resultado.getDouble(columnIndex);
								} else if (resultado.getMetaData().getColumnTypeName(columnIndex).equals("bool")) {
									f.set(actual, resultado.getBoolean(columnIndex));
									campos[columnIndex - 1] = resultado.getBoolean(columnIndex);
								} else if (resultado.getMetaData().getColumnTypeName(columnIndex).equals("int4")) {
									f.set(actual, resultado.getInt(columnIndex));
									campos[columnIndex - 1] = resultado.getInt(columnIndex);
								} else if (resultado.getMetaData().getColumnTypeName(columnIndex)
										.equals("timestamptz")) {
									f.set(actual, resultado.getTimestamp(columnIndex));
									// For timestamptz the object gets the full timestamp while the
									// cell gets the value returned by getDate.
									campos[columnIndex - 1] = resultado.getDate(columnIndex);
								}

								columnIndex--;
							} else
								setComposicion(actual, f);

						}
						listaComposicion.add(actual);

					}

				}
				listaRegistro.add(actual);
				dtm.addRow(campos);
				System.out.println(Arrays.toString(campos));
			}

		} catch (IllegalArgumentException | IllegalAccessException | SQLException | InstantiationException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
		}
		// These cleanup steps run after errors as well. Clearing joins lets the next select start
		// from an empty list of classes.
		desconectar();
		tabla.setEnabled(true);
		listaComposicion.clear();
		joins.clear();
	}

	/**
	 * Loads objects the same way as cargarTabla, but adds one text item per record to the combo
	 * box instead of table rows. The box is enabled only when at least one item was added.
	 */
	public static void cargarComboBox(Class<?> clasetabla, JComboBox<String> comboBox, ArrayList<Object> listaRegistro,
			String datoFiltro) {
		if (!conectar())
			return;
		comboBox.setEnabled(false);
		listaRegistro.clear();
		comboBox.removeAllItems();
		ResultSet resultado;
		try {
			String sql = select(clasetabla, datoFiltro);
			System.out.println(sql);

			resultado = stm.executeQuery(sql);

			Object campos[] = new Object[resultado.getMetaData().getColumnCount()];
			Object actual = null;
			while (resultado.next()) {

				// Rebuilds objects exactly as cargarTabla does, walking classes and fields
				// backwards and giving one column to each simple field.
				for (int columnIndex = resultado.getMetaData().getColumnCount(); columnIndex > 0;) {
					for (int claseIndex = joins.size() - 1; claseIndex > -1; claseIndex--) {
						actual = joins.get(claseIndex).getDeclaredConstructor().newInstance();

						for (int i = actual.getClass().getDeclaredFields().length - 1; i >= 0; i--) {
							Field f = actual.getClass().getDeclaredFields()[i];

							if (comun(f.getType())) {
								if (resultado.getMetaData().getColumnTypeName(columnIndex).equals("serial")) {
									f.set(actual, resultado.getInt(columnIndex));
									campos[columnIndex - 1] = resultado.getLong(columnIndex);
								} else if (resultado.getMetaData().getColumnTypeName(columnIndex).equals("varchar")) {
									f.set(actual, resultado.getString(columnIndex));
									campos[columnIndex - 1] = resultado.getString(columnIndex);
								} else if (resultado.getMetaData().getColumnTypeName(columnIndex).equals("float8")) {
									f.set(actual, resultado.getDouble(columnIndex));
									campos[columnIndex - 1] = resultado.getDouble(columnIndex);
								} else if (resultado.getMetaData().getColumnTypeName(columnIndex).equals("bool")) {
									f.set(actual, resultado.getBoolean(columnIndex));
									campos[columnIndex - 1] = resultado.getBoolean(columnIndex);
								} else if (resultado.getMetaData().getColumnTypeName(columnIndex).equals("int4")) {
									f.set(actual, resultado.getInt(columnIndex));
									campos[columnIndex - 1] = resultado.getInt(columnIndex);
								} else if (resultado.getMetaData().getColumnTypeName(columnIndex)
										.equals("timestamptz")) {
									f.set(actual, resultado.getTimestamp(columnIndex));
									campos[columnIndex - 1] = resultado.getDate(columnIndex);
								}

								if (f.isAnnotationPresent(ColumnaBD.class)) {

									ColumnaBD c = f.getAnnotation(ColumnaBD.class);

									// Each record gets one item: the last filter field of the main
									// class, so the items follow the order of listaRegistro.
									if (c.filtro() && claseIndex == 0 && comboBox.getItemCount() == listaRegistro.size())
										comboBox.addItem(f.get(actual).toString());
								}
								columnIndex--;
							} else
								setComposicion(actual, f);

						}
						listaComposicion.add(actual);

					}

				}
				listaRegistro.add(actual);
				System.out.println(Arrays.toString(campos));
			}

		} catch (IllegalArgumentException | IllegalAccessException | SQLException | InstantiationException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			e.printStackTrace();

		}
		if (comboBox.getItemCount() > 0)
			comboBox.setEnabled(true);
		desconectar();
		listaComposicion.clear();
		joins.clear();
	}

	/**
	 * Builds a CREATE TABLE IF NOT EXISTS with one column per declared field and a primary key on
	 * pre_id. It adds a foreign key for each field whose ColumnaBD names a tabla_maestra other
	 * than Persistencia.class. For Producto with id and nombre: CREATE TABLE IF NOT EXISTS
	 * producto (pro_id serial, pro_nombre character varying (250), CONSTRAINT pk_producto PRIMARY
	 * KEY (pro_id));
	 */
	public static String create(Class<?> clase) {
		String sql = "CREATE TABLE IF NOT EXISTS " + clase.getSimpleName().toLowerCase() + " (";
		String clavesForaneas = "";

		for (Field field : clase.getDeclaredFields()) {

			sql += clase.getSimpleName().substring(0, 3).toLowerCase() + "_" + field.getName().toLowerCase() + " ";

			if (field.isAnnotationPresent(ColumnaBD.class)) {
				ColumnaBD col = field.getAnnotation(ColumnaBD.class);

				// A tipo of "?" derives the SQL type from the Java type; any other tipo is written
				// as given.
				if (col.tipo().equals("?"))
					sql += tipoJavaASQL(field.getType()) + ", ";
				else
					sql += col.tipo() + ", ";

				if (!(col.tabla_maestra() == Persistencia.class)) {

					// The key references the table of the field's Java type and is named after the
					// field, so a field producto gives fk_producto.
					clavesForaneas += ", CONSTRAINT fk_" + field.getName() + " FOREIGN KEY ("
							+ clase.getSimpleName().substring(0, 3).toLowerCase() + "_" + field.getName()
							+ ") REFERENCES " + field.getType().getSimpleName().toLowerCase() + " ("
							+ field.getType().getSimpleName().toLowerCase().substring(0, 3) + "_id)"
							+ " MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION";

				}
			} else
				sql += tipoJavaASQL(field.getType()) + ", ";

		}
		sql += "CONSTRAINT pk_" + clase.getSimpleName().toLowerCase() + " PRIMARY KEY ("
				+ clase.getSimpleName().substring(0, 3).toLowerCase() + "_id)" + clavesForaneas + ");\n";

		return sql;
	}

	/**
	 * Any type not listed, including the type of an object-valued field, maps to serial, the same
	 * as int.
	 */
	public static String tipoJavaASQL(Class<?> tipo) {
		String string = "serial";
		if (tipo == int.class) {
			string = "serial";

		} else if (tipo == String.class) {
			string = "character varying (250)";

		} else if (tipo == double.class) {
			string = "double precision";

		} else if (tipo == boolean.class) {
			string = "boolean";

		} else if (tipo == Date.class) {
			string = "timestamptz";
		}
		return string;
	}

	/**
	 * Picks the class a JTable column reports: primitives become their wrappers and any unlisted
	 * type falls back to String.
	 */
	public static Class<?> tipoDatpNativoANuevo(Class<?> tipo) {
		Class<?> type = String.class;
		if (tipo == int.class) {
			type = Integer.class;

		} else if (tipo == String.class) {
			type = String.class;

		} else if (tipo == double.class) {
			type = Double.class;

		} else if (tipo == boolean.class) {
			type = Boolean.class;

		} else if (tipo == Date.class) {
			type = Date.class;
		}
		return type;
	}

	/**
	 * Decides which fields are stored as plain column values; every other field type is handled as
	 * a reference to another table's id.
	 */
	public static boolean comun(Class<?> tipo) {
		if (tipo == int.class) {
			return true;
		}
		if (tipo == String.class) {
			return true;
		}
		if (tipo == double.class) {
			return true;
		}
		if (tipo == boolean.class) {
			return true;
		}
		if (tipo == Date.class) {
			return true;
		}
		return false;
	}

	/**
	 * Opens a fresh connection and statement into the static fields, reading each URL part and the
	 * login from a new CargarCredenciales. On SQLException it stores the exception in excepcion
	 * and returns false. A missing driver class is only printed, and getConnection is still
	 * attempted.
	 */
	public static boolean conectar() {
		boolean con = false;
		try {
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e1) {

			e1.printStackTrace();
		}
		try {
			conexion = DriverManager.getConnection(
					"jdbc:postgresql://" + new CargarCredenciales().getProperty("servidor") + ":"
							+ new CargarCredenciales().getProperty("puerto") + "/"
							+ new CargarCredenciales().getProperty("nombre_bd") + "?characterEncoding =UTF8",
					new CargarCredenciales().getProperty("usuario"),
					new CargarCredenciales().getProperty("password"));
			stm = conexion.createStatement();
			con = true;
		} catch (SQLException e1) {
			excepcion = e1;
		}
		return con;
	}

	/**
	 * Expects conectar to have succeeded first. It closes the connection, then its statement, and
	 * only prints failures.
	 */
	public static void desconectar() {
		try {
			conexion.close();
			stm.close();
		} catch (SQLException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Inserts when the public int id field is 0 and updates otherwise, returning true when at
	 * least one row changed. After an update the object's id is set back to 0, so saving the same
	 * object again inserts a row. The id of an inserted row is not read back.
	 */
	public static boolean guardar(Object object) {
		boolean exito = false;
		if (!conectar())
			return exito;
		String sql = "";

		try {
			int  id = object.getClass().getField("id").getInt(object);
			if (id == 0) {
				sql = insert(object);
				System.out.println(sql);
				exito = stm.executeUpdate(sql) > 0;
			} else {

				sql = update(object);
				exito = stm.executeUpdate(sql) > 0;
				System.out.println(sql);
				object.getClass().getField("id").setInt(object, 0);

			}

		} catch (SQLException | IllegalArgumentException | IllegalAccessException | NoSuchFieldException
				| SecurityException e) {
			e.printStackTrace();
		}
		desconectar();
		return exito;

	}

	/**
	 * Asks for confirmation, naming the object by the value of its last filter field, then deletes
	 * its row by id. A failed connection is rethrown from excepcion into the same catch, so it
	 * shows the same dependency message as a failed delete.
	 */
	public static void eliminar(Object object) {

		String valor = "";
		try {
			for (Field f : object.getClass().getDeclaredFields()) {
				if (f.isAnnotationPresent(ColumnaBD.class)) {

					ColumnaBD col = f.getAnnotation(ColumnaBD.class);

					if (col.filtro()) {

						valor = f.get(object).toString();
					}
				}
			}
			if (JOptionPane.showConfirmDialog(null,
					"¿Está seguro que desea eliminar '" + valor + "' del registro de " + "'"
							+ object.getClass().getSimpleName() + "'?",
					"PREGUNTA", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				if (!conectar())
					throw excepcion;
				try {
					stm.execute(delete(object));
				} finally {
					desconectar();
				}
			}

		} catch (SQLException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null,
					"No se puede eliminar el registro de '" + valor + "'" + " porque tiene una dependencia en otra tabla.",
					"ERROR", JOptionPane.ERROR_MESSAGE);

		}

	}

}
