package de.dordarix.iolfw.dialogs;

import javafx.beans.property.SimpleStringProperty;

/**
 * A text in one language, as the description and info message tables show it.
 */
public class Description {

    /**
     * The text.
     */
    protected SimpleStringProperty text;

    /**
     * The ISO 639-1 language of the text.
     */
    protected SimpleStringProperty language;

    /**
     * @return the text.
     */
    public String getText() {
        return text.get();
    }

    /**
     * Sets the text.
     */
    public void setText(String text) {
        this.text.set(text);
    }

    /**
     * @return the language.
     */
    public String getLanguage() {
        return language.get();
    }

    /**
     * Sets the language.
     */
    public void setLanguage(String language) {
        this.language.set(language);
    }
}
