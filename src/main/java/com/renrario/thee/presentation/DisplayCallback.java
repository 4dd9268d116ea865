/*
 * Package-private interface with one method that receives a SecondaryDisplay.
 */
package com.renrario.thee.presentation;

interface DisplayCallback {
    void onDisplayReady(SecondaryDisplay display);
}
