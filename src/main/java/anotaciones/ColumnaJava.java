package anotaciones;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @info Esta annotation se encarga de mapear los campos de las columnas des de la vista con sus campos de la clase modelo
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)

public @interface ColumnaJava {
	/**
	 * label has no default, so every annotated field must supply one.
	 */
	String label();

}
