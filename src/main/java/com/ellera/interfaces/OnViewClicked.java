/*
 * Callback interface that reports the position of a clicked view to its listener.
 */
package com.ellera.interfaces;

public interface OnViewClicked {
    void onViewClicked(int position);
}
