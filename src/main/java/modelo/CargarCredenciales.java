/*
 * Reads key-value pairs from credenciales.properties, resolved against the working directory, into
 * this Properties object as it is constructed.
 */
package modelo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CargarCredenciales extends Properties {

	private static final long serialVersionUID = 1L;

	public CargarCredenciales() {
		File f = new File(new File("credenciales.properties").getAbsolutePath());
		try (InputStream targetStream = new DataInputStream(new FileInputStream(f))) {
			this.load(targetStream);		
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
