package com.velvetor.fragments;

/**
 * Told when a device type is chosen on ChooseDevFragment's grid. It stands on its own, not inside
 * ChooseDevFragment: MainActivity implements it while ChooseDevFragment implements
 * MainActivity.OnMainListener, and two classes whose headers name each other's member types form
 * a cyclic inheritance that the compiler refuses.
 */
public interface ChooseListListenr {
	public void onChooseListListenr();
}
