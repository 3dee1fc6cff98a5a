package de.dordarix.iolfw.dialogs;

import de.dordarix.iolfw.ContentChecker;
import de.dordarix.iolfw.Controller;

import java.util.List;

import javafx.stage.Stage;

/**
 * A dialog that the main controller loads once and then shows for adding or editing an entry.
 */
public interface DialogController {

    /**
     * Hands the dialog its main controller, its own stage and the checker of the input.
     */
    void init(Controller controller, Stage dialogStage, ContentChecker checker);

    /**
     * Shows the dialog and waits until it is closed.
     */
    void show();

    /**
     * Clears the dialog's input and closes it.
     */
    void close();

    /**
     * Prefills the dialog's fields with the values of the entry to edit.
     */
    void setEditData(List<String> data);
}
