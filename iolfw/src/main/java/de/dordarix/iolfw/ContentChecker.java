package de.dordarix.iolfw;

import de.dordarix.iolfw.dialogs.Description;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.css.PseudoClass;
import javafx.scene.control.TextField;

/**
 * Checks input data. Fetches validation data from Controller.
 */
public class ContentChecker {

    /**
     * Maps a field id to whether that field has content. Every entry starts as false when it is
     * registered.
     */
    private Map<String, Boolean> targets;

    private AlertController indicator;

    private static final int MAX_VENDOR_NAME_LENGTH = 128;

    private static final Pattern FILENAME_PATTERN = Pattern.compile("([a-zA-Z\\d_\\.-]+)");

    private static final Pattern VERSION_PATTERN = Pattern.compile("V\\d+(\\.\\d+){1,7}");

    ListProperty<FirmwareData.HardwareIdWrapper> hardwareIds = new SimpleListProperty<>();

    ListProperty<FirmwareData.DescriptionWrapper> fwDescriptionLanguages = new SimpleListProperty<>();

    ListProperty<FirmwareData.DescriptionWrapper> infoMessageLanguages = new SimpleListProperty<>();

    BooleanProperty hardwareIdCompleted = new SimpleBooleanProperty(false);

    private BooleanProperty textFieldsCompleted = new SimpleBooleanProperty(false);

    /**
     * ContentChecker Constructor.
     *
     * @param alertCtrl - controller for info dialogs.
     */
    ContentChecker(AlertController alertCtrl) {
        targets = new HashMap<>();
        indicator = alertCtrl;
    }

    /**
     * Initializes list of the control targets.
     *
     * @param fields - target id field list.
     */
    void initializeTargets(List<Field> fields) {
        for (Field f : fields) {
            addTarget(f.getName());
        }
    }

    /**
     * Checks validity of entered data.
     * @return true if input data is valid.
     */
    boolean isCompleted() {
        textFieldsCompleted.set(true);
        // All targets are ANDed together. With no targets the text fields count as complete, and
        // the result then depends only on hardwareIdCompleted.
        for (boolean val : targets.values()) {
            textFieldsCompleted.set(textFieldsCompleted.get() & val);
        }
        return textFieldsCompleted.get() && hardwareIdCompleted.get();
    }

    /**
     * @return list of uncompleted text fields.
     */
    List<String> getRequiredFields() {
        // HashMap iteration order is not defined, so the returned field names come in no fixed
        // order.
        ArrayList<String> res = new ArrayList<>();
        for (Map.Entry<String, Boolean> pair : targets.entrySet()) {
            if (!pair.getValue())
                res.add(pair.getKey());
        }
        return res;
    }

    /**
     * Adds a target id to a hashmap.
     *
     * @param name - target id field.
     */
    private void addTarget(String name) {
        targets.put(name, false);
    }

    /**
     * Sets target value.
     *
     * @param name - target id field.
     * @param value - target entered content presence.
     */
    void setTarget(String name, boolean value) {
        targets.put(name, value);
    }

    /**
     * Sets and Validates input text fields data.
     *
     * @param source - input text field.
     * @param text - input text field content.
     */
    void onAction(TextField source, String text) {
        // Null counts as empty, but whitespace-only text counts as filled.
        boolean isEmpty = Objects.isNull(text) || text.isEmpty();
        // The key is the field's id. An id that initializeTargets never registered is added here
        // as a new target.
        setTarget(source.getId(), !isEmpty);
        // Toggles the "error" CSS pseudo-class so the field is styled as invalid while it is
        // empty.
        source.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), isEmpty);
    }

    /**
     * Checks description not empty text field.
     *
     * @param description - firmware description text.
     * @return true if valid.
     */
    public boolean validateDescription(String description) {
        // A null description throws NullPointerException instead of showing the dialog.
        if (description.isEmpty()) {
            indicator.showErrorDialog("Empty Description text!");
            return false;
        }
        return true;
    }

    /**
     * Checks the language format and availability.
     *
     * @param lang - input language.
     * @return true if the language format and availability ok.
     */
    public boolean validateLang(String lang) {
        // Only codes of exactly two characters get past this check. The lookup below is an exact
        // key match in LanguageCodes.lang.
        if (lang == null || lang.isEmpty() || lang.length() != 2) {
            indicator.showErrorDialog("Invalid language format! Required 2 letters.");
            return false;
        } else if (!LanguageCodes.lang.containsKey(lang)) {
            indicator.showErrorDialog("Unknown language!");
            return false;
        }
        return true;
    }

    /**
     * Validates version pattern.
     *
     * @param ver - version string.
     * @return true if version has acceptable format.
     */
    boolean validateVersion(String ver) {
        // The whole string must match: "V", then 2 to 8 dot-separated digit groups. "V1.0" and
        // "V1.2.3" pass; "V1" and "1.0" fail. A null version throws.
        return VERSION_PATTERN.matcher(ver).matches();
    }

    /**
     * Validates additional resource filename.
     *
     * @param name - filename.
     * @return true if filename is valid.
     */
    boolean validateAdditionalResFilename(String name) {
        // The whole name must match, so "my file!" and names with '/' fail.
        return FILENAME_PATTERN.matcher(name).matches();
    }

    /**
     * Checks vendor Id range.
     *
     * @param id - vendor identifier.
     * @throws RuntimeException - if the id is out of range.
     */
    void validateVendorID(int id) throws RuntimeException {
        // Accepts 1 to 65535 inclusive, the range in Constants.VENDOR_ID_ERROR. The exception
        // carries no message.
        if (!(id >= 1 && id <= 65535)) {
            throw new RuntimeException();
        }
    }

    /**
     * Checks vendor Name maximum length.
     *
     * @param name - Company name.
     * @throws RuntimeException - if the name is too long.
     */
    void validateVendorName(String name) {
        // Names longer than 128 characters are rejected, so at most 128 are accepted.
        if (name.length() > MAX_VENDOR_NAME_LENGTH) {
            throw new RuntimeException("Required length: " + MAX_VENDOR_NAME_LENGTH + " symbols.");
        }
    }

    /**
     * Checks HardwareIdKeyT collection for the hardwareId key duplication.
     *
     * @param text - hardwareId key.
     * @return true if hardwareId key is unique.
     */
    public boolean validateUniqueHardwareIdKey(String text) {
        // Compares against the patterns already listed in hardwareIds. Objects.equals makes a null
        // text match a null pattern.
        List<String> keys = hardwareIds.stream().map(FirmwareData.HardwareIdWrapper::getIdPattern).collect(Collectors.toList());
        for (String key : keys) {
            if (Objects.equals(key, text)) {
                indicator.showErrorDialog("Unique hardware ID pattern duplication!");
                return false;
            }
        }
        return true;
    }

    /**
     * Checks FWDescriptionT collection for the language duplication.
     *
     * @param text - language.
     * @return true if language is unique.
     */
    public boolean validateUniqueFwDescriptionLanguages(String text) {
        // Languages are compared exactly, so "de" and "DE" count as different.
        List<String> langs = fwDescriptionLanguages.stream().map(Description::getLanguage).collect(Collectors.toList());
        for (String lang : langs) {
            if (Objects.equals(lang, text)) {
                indicator.showErrorDialog("Unique language duplication!");
                return false;
            }
        }
        return true;
    }

    /**
     * Checks InfoMessageT collection for the language duplication.
     *
     * @param text - language.
     * @return true if language is unique.
     */
    public boolean validateUniqueInfoDescriptionLanguages(String text) {
        // Same rule as validateUniqueFwDescriptionLanguages, but checked against the info message
        // list.
        List<String> langs = infoMessageLanguages.stream().map(Description::getLanguage).collect(Collectors.toList());
        for (String lang : langs) {
            if (Objects.equals(lang, text)) {
                indicator.showErrorDialog("Unique language duplication!");
                return false;
            }
        }
        return true;
    }
}
