/*
 * Callback through which an edit dialog hands the edited Car back.
 */
package ru.dalnoto.prokat.ui

import ru.dalnoto.prokat.model.Car

interface DialogCommunicator {
    fun onDialogResults(car: Car)
}
