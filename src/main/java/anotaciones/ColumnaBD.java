package anotaciones;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import modelo.Persistencia;

/**
 * @info Esta annotation se encarga de mapear los campos de las columnas de la base de datos con sus campos de la clase modelo
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)

public @interface ColumnaBD {
	String tipo() default "?";
	/**
	 * Persistencia.class is the default because annotation members cannot default to null.
	 */
	Class<?> tabla_maestra() default Persistencia.class;
	boolean filtro() default false;
	String condicional() default "=";
	/**
	 * The default carries a space on each side.
	 */
	String AND_OR() default " OR ";
}
