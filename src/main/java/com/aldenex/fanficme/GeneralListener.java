/*
 * Host-activity callbacks for progress dialogs, the database helper, the action bar title and
 * fullscreen.
 */
package com.aldenex.fanficme;

public interface GeneralListener {
    public void showProgressDialog();
    public void dismissProgressDialog();
    public FanFicSQLHelper getSQLHelper();
    public void updateActionBarTitle(String newTitle);
    public void goFullscreen();
}
