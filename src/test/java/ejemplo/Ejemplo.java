/*
 * Opens a Swing window that lists clients from the database, and seeds one city and one client
 * when no city exists yet. The tables are created first, and then the combo box is filled with
 * cities. The client table, the filter field and the delete button share one JTable and one list
 * of loaded objects. Because cargarTabla fills both in the same order, a selected row index also
 * picks the matching object.
 */
package ejemplo;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import modelo.Persistencia;

public class Ejemplo {

	public static void main(String[] args) {
		Persistencia.probarConexion();
		Persistencia.crearTablas(new ArrayList<>(Arrays.asList(Ciudad.class, Cliente.class)));

		JComboBox<String> ciudades = new JComboBox<>();
		ArrayList<Object> listaCiudades = new ArrayList<>();
		Persistencia.cargarComboBox(Ciudad.class, ciudades, listaCiudades, "");
		// An empty list means there is no city yet. After Sevilla is saved, the combo is reloaded
		// so the list holds that city with its database id, which the client then references.
		if (listaCiudades.isEmpty()) {
			Ciudad sevilla = new Ciudad();
			sevilla.nombre = "Sevilla";
			Persistencia.guardar(sevilla);
			Persistencia.cargarComboBox(Ciudad.class, ciudades, listaCiudades, "");
			Cliente cliente = new Cliente();
			cliente.nombre = "Mariana O'Neill";
			cliente.dni = "12345678A";
			cliente.saldo = 150.5;
			cliente.activo = true;
			cliente.ciudad = (Ciudad) listaCiudades.get(0);
			Persistencia.guardar(cliente);
		}

		// The database work above runs on the main thread, and the window is built afterwards on
		// the event dispatch thread.
		SwingUtilities.invokeLater(() -> {
			JTable tabla = new JTable();
			ArrayList<Object> clientes = new ArrayList<>();
			JTextField filtro = new JTextField(15);
			// Pressing Enter in the field reloads the table filtered by the typed text.
			filtro.addActionListener(e -> Persistencia.cargarTabla(Cliente.class, tabla, clientes, filtro.getText()));
			JButton eliminar = new JButton("Eliminar");
			eliminar.addActionListener(e -> {
				if (tabla.getSelectedRow() >= 0) {
					// The table is reloaded afterwards so its rows and the list stay aligned once
					// the record is gone.
					Persistencia.eliminar(clientes.get(tabla.getSelectedRow()));
					Persistencia.cargarTabla(Cliente.class, tabla, clientes, filtro.getText());
				}
			});
			JPanel arriba = new JPanel();
			arriba.add(ciudades);
			arriba.add(filtro);
			arriba.add(eliminar);
			JFrame ventana = new JFrame("Clientes");
			ventana.add(arriba, BorderLayout.NORTH);
			ventana.add(new JScrollPane(tabla), BorderLayout.CENTER);
			ventana.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			ventana.setSize(800, 400);
			Persistencia.cargarTabla(Cliente.class, tabla, clientes, filtro.getText());
			ventana.setVisible(true);
		});
	}
}
