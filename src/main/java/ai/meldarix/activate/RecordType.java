/*
 * Names three kinds of user action: button press, form submit and clipboard copy.
 */
package ai.meldarix.activate;

public enum RecordType {
    BUTTON_PRESS,
    FORM_SUBMIT,
    COPY_TO_CLIPBOARD;
}
