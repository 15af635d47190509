/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.soldara.ifapmobile.models;

public class PlaceholderModel {

}
