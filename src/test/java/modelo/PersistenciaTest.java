/*
 * Integration tests for Persistencia against a running PostgreSQL database and a display. They
 * create the city and client tables, then save, load into tables and combo boxes, filter and
 * delete, and check the results through JDBC metadata and row counts. Each test adds its own
 * marker to the names it saves, so filters only find that test's rows. Deleting opens modal
 * dialogs, so responder answers them from a background thread while the test thread waits inside
 * the dialog.
 */
package modelo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ejemplo.Ciudad;
import ejemplo.Cliente;

// Necesita el PostgreSQL de credenciales.properties (servicios.sh) y una pantalla para los diálogos
class PersistenciaTest {

	static final ArrayList<Class<?>> CLASES = new ArrayList<>(Arrays.asList(Ciudad.class, Cliente.class));
	/**
	 * JUnit creates a new instance per test, so each test gets a different nanosecond marker to
	 * suffix its names with.
	 */
	final String marca = "t" + System.nanoTime();

	// Clase sin campos de filtro
	public static class Nota {
		public int id;
		public String texto;
	}

	/**
	 * The client and city tables are dropped and recreated so that the tests run against the
	 * schema crearTablas builds now; the schema test calls this again.
	 */
	@BeforeAll
	static void crearDeNuevo() throws Exception {
		try (Connection con = conexion()) {
			con.createStatement().execute("DROP TABLE IF EXISTS cliente, ciudad");
		}
		Persistencia.crearTablas(CLASES);
	}

	/**
	 * The assertion makes a failed connection fail the test instead of returning a null
	 * connection.
	 */
	static Connection conexion() {
		assertTrue(Persistencia.conectar());
		return Persistencia.conexion;
	}

	/**
	 * The SQL must take exactly one string parameter; the first column of the first row is
	 * returned, which here is a count.
	 */
	static int contar(String sql, String valor) throws Exception {
		try (Connection con = conexion(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, valor);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * The city is saved and then read back through the combo loader, filtered by its unique name,
	 * so the returned object carries the generated id.
	 */
	static Ciudad ciudad(String nombre) {
		Ciudad ciudad = new Ciudad();
		ciudad.nombre = nombre;
		Persistencia.guardar(ciudad);
		ArrayList<Object> lista = new ArrayList<>();
		Persistencia.cargarComboBox(Ciudad.class, new JComboBox<>(), lista, nombre);
		return (Ciudad) lista.get(0);
	}

	static Cliente cliente(String nombre, String dni, Ciudad ciudad) {
		Cliente cliente = new Cliente();
		cliente.nombre = nombre;
		cliente.dni = dni;
		cliente.saldo = 10.25;
		cliente.activo = true;
		cliente.ciudad = ciudad;
		return cliente;
	}

	/**
	 * The JTable is thrown away; only the list of loaded Cliente objects is kept.
	 */
	static ArrayList<Object> clientes(String filtro) {
		ArrayList<Object> lista = new ArrayList<>();
		Persistencia.cargarTabla(Cliente.class, new JTable(), lista, filtro);
		return lista;
	}

	// Responde desde otro hilo a los próximos diálogos con la opción dada y guarda sus mensajes. Espera a
	// que el hilo que abre el diálogo entre en su bucle modal: ocultarlo antes lo dejaría bloqueado.
	static List<String> responder(int dialogos, int opcion) {
		List<String> mensajes = Collections.synchronizedList(new ArrayList<>());
		Thread principal = Thread.currentThread();
		// Every 50 ms the thread looks for a showing dialog whose first component is a JOptionPane
		// that has not been answered yet. It acts only once the test thread's stack shows it is
		// waiting in the modal loop. anterior stops one pane from being counted twice while its
		// answer, posted to the event thread, is still pending.
		Thread hilo = new Thread(() -> {
			JOptionPane anterior = null;
			while (mensajes.size() < dialogos) {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog d
							&& d.getContentPane().getComponent(0) instanceof JOptionPane p && p != anterior
							&& Arrays.toString(principal.getStackTrace()).contains("WaitDispatchSupport.enter")) {
						mensajes.add(p.getMessage().toString());
						anterior = p;
						SwingUtilities.invokeLater(() -> p.setValue(opcion));
					}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// As a daemon, the thread does not keep the JVM running if fewer dialogs than expected
		// appear.
		hilo.setDaemon(true);
		hilo.start();
		return mensajes;
	}

	@Test
	void probarConexionMuestraServidorYBase() {
		PrintStream salida = System.out;
		ByteArrayOutputStream texto = new ByteArrayOutputStream();
		// Output is captured and then restored in finally, so later tests print normally even if
		// probarConexion throws.
		System.setOut(new PrintStream(texto));
		try {
			Persistencia.probarConexion();
		} finally {
			System.setOut(salida);
		}
		assertTrue(texto.toString().contains("CONECTADO AL SERVIDOR: 127.0.0.1 DATABASE: backend"), texto.toString());
	}

	@Test
	void crearTablasDaLosTiposYLaClaveForanea() throws Exception {
		crearDeNuevo();
		try (Connection con = conexion()) {
			DatabaseMetaData md = con.getMetaData();
			Map<String, String> tipos = new TreeMap<>();
			ResultSet rs = md.getColumns(null, "public", "cliente", null);
			while (rs.next())
				tipos.put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"));
			// The TreeMap sorts by column name, so the string is stable. Each column gets the cli
			// prefix, and id becomes serial, boolean becomes bool, Date timestamptz, double
			// float8, String varchar and the city reference int4.
			assertEquals("{cli_activo=bool, cli_alta=timestamptz, cli_ciudad=int4, cli_dni=varchar, cli_id=serial, "
					+ "cli_nombre=varchar, cli_saldo=float8}", tipos.toString());
			rs = md.getImportedKeys(null, "public", "cliente");
			assertTrue(rs.next());
			assertEquals("ciudad.ciu_id <- cli_ciudad",
					rs.getString("PKTABLE_NAME") + "." + rs.getString("PKCOLUMN_NAME") + " <- " + rs.getString("FKCOLUMN_NAME"));
			// The client table must have exactly one foreign key.
			assertFalse(rs.next());
		}
	}

	@Test
	void guardarInsertaActualizaYDevuelveElResultado() throws Exception {
		Ciudad ciudad = ciudad("Huelva " + marca);
		String nombre = "O'Neill " + marca;
		assertTrue(Persistencia.guardar(cliente(nombre, "1", ciudad)));
		ArrayList<Object> lista = clientes(nombre);
		assertEquals(1, lista.size());
		Cliente guardado = (Cliente) lista.get(0);
		assertEquals(nombre, guardado.nombre);
		assertEquals(ciudad.id, guardado.ciudad.id);

		guardado.saldo = 99.5;
		assertTrue(Persistencia.guardar(guardado));
		// The update above must still leave a single row, checked next with the new saldo.
		assertEquals(0, guardado.id);
		lista = clientes(nombre);
		assertEquals(1, lista.size());
		assertEquals(99.5, ((Cliente) lista.get(0)).saldo);

		Ciudad inexistente = new Ciudad();
		inexistente.id = -1;
		// City id -1 breaks the foreign key, so guardar must return false and insert nothing.
		assertFalse(Persistencia.guardar(cliente("Nadie " + marca, "2", inexistente)));
		assertEquals(0, contar("SELECT count(*) FROM cliente WHERE cli_nombre = ?", "Nadie " + marca));
	}

	@Test
	void cargarTablaLlenaLaTablaYLaListaConSusReferencias() {
		Ciudad sevilla = ciudad("Sevilla " + marca);
		Ciudad cadiz = ciudad("Cádiz " + marca);
		Cliente ana = cliente("Ana " + marca, "1", sevilla);
		// 1_700_000_000_000 ms is compared later at whole-second precision, as 1_700_000_000
		// seconds.
		ana.alta = new Date(1_700_000_000_000L);
		Persistencia.guardar(ana);
		Persistencia.guardar(cliente("Luis " + marca, "2", cadiz));

		JTable tabla = new JTable();
		ArrayList<Object> lista = new ArrayList<>();
		Persistencia.cargarTabla(Cliente.class, tabla, lista, marca);
		List<String> cabeceras = new ArrayList<>();
		for (int i = 0; i < tabla.getColumnCount(); i++)
			cabeceras.add(tabla.getColumnName(i));
		// The id fields have no label and show as ID; the client's columns come first, then the
		// joined city's id and name, so column 7 is the city name.
		assertEquals("[ID, Nombre, DNI, Saldo, Activo, Alta, ID, Ciudad]", cabeceras.toString());
		assertEquals(2, tabla.getRowCount());
		assertEquals("Ana " + marca, tabla.getValueAt(0, 1));
		assertEquals("Cádiz " + marca, tabla.getValueAt(1, 7));

		Cliente primero = (Cliente) lista.get(0), segundo = (Cliente) lista.get(1);
		assertEquals("Ana " + marca, primero.nombre);
		assertEquals(10.25, primero.saldo);
		assertTrue(primero.activo);
		assertEquals(1_700_000_000L, primero.alta.getTime() / 1000);
		assertEquals(sevilla.id, primero.ciudad.id);
		assertEquals("Sevilla " + marca, primero.ciudad.nombre);
		assertEquals("Cádiz " + marca, segundo.ciudad.nombre);
		assertTrue(primero.id > 0 && primero.id != segundo.id);
	}

	@Test
	void cargarTablaFiltraConIlikeEIgualEnLaTablaUnida() {
		Ciudad sevilla = ciudad("Sevilla " + marca);
		Persistencia.guardar(cliente("Mariana " + marca, "dni" + marca, ciudad("Jaén " + marca)));
		Persistencia.guardar(cliente("Pedro " + marca, "x" + marca, sevilla));

		// "ARIANA" finds Mariana because nombre uses a case-insensitive substring match, while dni
		// needs the whole value, so "ni" plus the marker finds nothing.
		assertEquals("Mariana " + marca, ((Cliente) clientes("ARIANA " + marca).get(0)).nombre);
		assertEquals(1, clientes("dni" + marca).size());
		assertEquals(0, clientes("ni" + marca).size());
		// The filter also applies to the joined city's name, so part of "Sevilla" finds Pedro.
		ArrayList<Object> enSevilla = clientes("evilla " + marca);
		assertEquals(1, enSevilla.size());
		assertEquals("Pedro " + marca, ((Cliente) enSevilla.get(0)).nombre);

		// Nota has no filter fields, so the filter text is ignored and every note loads, including
		// the one just saved.
		Persistencia.crearTablas(new ArrayList<>(List.of(Nota.class)));
		Nota nota = new Nota();
		nota.texto = marca;
		assertTrue(Persistencia.guardar(nota));
		ArrayList<Object> notas = new ArrayList<>();
		Persistencia.cargarTabla(Nota.class, new JTable(), notas, "otra cosa");
		assertTrue(notas.stream().anyMatch(n -> marca.equals(((Nota) n).texto)));
	}

	@Test
	void cargarComboBoxMuestraLosCamposFiltro() {
		Ciudad almeria = ciudad("Almería " + marca);
		ciudad("Écija " + marca);
		JComboBox<String> combo = new JComboBox<>();
		ArrayList<Object> lista = new ArrayList<>();
		Persistencia.cargarComboBox(Ciudad.class, combo, lista, marca);
		// Both cities share the marker, so both appear; each item shows the city name and the
		// first one is Almería.
		assertEquals(2, combo.getItemCount());
		assertEquals("Almería " + marca, combo.getItemAt(0));
		assertTrue(combo.isEnabled());
		assertEquals(almeria.id, ((Ciudad) lista.get(0)).id);

		// With no match, the reused list is emptied and the combo is disabled.
		Persistencia.cargarComboBox(Ciudad.class, combo, lista, "nada " + marca);
		assertFalse(combo.isEnabled());
		assertTrue(lista.isEmpty());

		// Un elemento por registro aunque la clase tenga varios filtros y una referencia con filtro
		Persistencia.guardar(cliente("Ana " + marca, "dni" + marca, almeria));
		// The client matches through dni but should still produce one item, whose text is the dni
		// value alone.
		Persistencia.cargarComboBox(Cliente.class, combo, lista, "dni" + marca);
		assertEquals(1, lista.size());
		assertEquals(1, combo.getItemCount());
		assertEquals("dni" + marca, combo.getItemAt(0));
	}

	@Test
	void sinConexionNoFallaYLaSiguienteCargaFunciona() throws Exception {
		Ciudad toledo = ciudad("Toledo " + marca);
		Persistencia.guardar(cliente("Sara " + marca, "1", toledo));
		Driver driver = DriverManager.getDriver("jdbc:postgresql://127.0.0.1/backend");
		// Without the registered driver, connecting fails just as it would with the server down.
		// Every call below must then return without throwing, and deleting shows two dialogs: the
		// confirmation, answered yes, and a second one.
		DriverManager.deregisterDriver(driver);
		try {
			// Sin el driver conectar falla como con el servidor caído; stm queda como antes de la primera conexión
			Persistencia.stm = null;
			Persistencia.crearTablas(CLASES);
			assertFalse(Persistencia.guardar(cliente("Nadie " + marca, "2", toledo)));
			Persistencia.cargarComboBox(Ciudad.class, new JComboBox<>(), new ArrayList<>(), marca);
			clientes(marca);
			List<String> mensajes = responder(2, JOptionPane.YES_OPTION);
			Persistencia.eliminar(toledo);
			assertEquals(2, mensajes.size());
		} finally {
			// The driver is registered again in finally, so other tests can connect even if an
			// assertion above fails.
			DriverManager.registerDriver(driver);
		}
		// The next load must reconnect and find the client saved before the outage.
		ArrayList<Object> lista = clientes(marca);
		assertEquals(1, lista.size());
		assertEquals("Toledo " + marca, ((Cliente) lista.get(0)).ciudad.nombre);
	}

	@Test
	void eliminarBorraSoloTrasConfirmar() throws Exception {
		String nombre = "Rosa " + marca;
		Persistencia.guardar(cliente(nombre, "dni" + marca, ciudad("Lugo " + marca)));
		Cliente rosa = (Cliente) clientes(nombre).get(0);

		// Answering no keeps the row, and the confirmation names the record by its dni and its
		// class.
		List<String> mensajes = responder(1, JOptionPane.NO_OPTION);
		Persistencia.eliminar(rosa);
		assertTrue(mensajes.get(0).contains("eliminar 'dni" + marca + "' del registro de 'Cliente'"), mensajes.toString());
		assertEquals(1, contar("SELECT count(*) FROM cliente WHERE cli_nombre = ?", nombre));

		// Answering yes removes the row.
		responder(1, JOptionPane.YES_OPTION);
		Persistencia.eliminar(rosa);
		assertEquals(0, contar("SELECT count(*) FROM cliente WHERE cli_nombre = ?", nombre));
	}

	@Test
	void eliminarUnaCiudadReferenciadaMuestraLaDependencia() throws Exception {
		Ciudad soria = ciudad("Soria " + marca);
		Persistencia.guardar(cliente("Eva " + marca, "1", soria));

		// After the confirmation, answered yes, a second dialog reports the foreign key
		// dependency, and the referenced city stays in the table.
		List<String> mensajes = responder(2, JOptionPane.YES_OPTION);
		Persistencia.eliminar(soria);
		assertEquals(2, mensajes.size());
		assertTrue(mensajes.get(1).contains("porque tiene una dependencia en otra tabla"), mensajes.toString());
		assertEquals(1, contar("SELECT count(*) FROM ciudad WHERE ciu_nombre = ?", soria.nombre));
	}
}
