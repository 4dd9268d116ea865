/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.renrario.thee.presentation;

public class CapacitorPresentation {
}
