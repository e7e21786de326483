/*
 * Two no-argument callbacks that an implementer provides for updating its action bar title and its
 * left menu.
 */
package com.beldario.appid1028.helper;

public interface SubInterface {
	public void setActionBarTitle();
	public void loadLeftMenu();
}
