/*
 * Builds and shows the program's modal dialogs: alerts, a stack-trace error, two credential
 * prompts, a certificate choice, a text prompt and a file-or-folder question. Each returns the
 * user's answer as a plain value, with null standing for cancel, so callers need no JavaFX dialog
 * types.
 */
package com.oblatix.yurikanan.common;

import com.oblatix.yurikanan.dss.Certificate;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

/**
 * The program's dialogs. Each one waits for the user's answer, so call them on the JavaFX thread.
 */
public class FxDialogs {

    public static void showInformation(String title, String header, String content) {
        show(AlertType.INFORMATION, title, header, content);
    }

    public static void showWarning(String title, String header, String content) {
        show(AlertType.WARNING, title, header, content);
    }

    public static void showError(String title, String header, String content) {
        show(AlertType.ERROR, title, header, content);
    }

    /**
     * Shared by every alert: fills the texts and blocks until the dialog closes; the Optional is
     * empty when it closes without a button result.
     */
    private static Optional<ButtonType> show(Alert alert, String title, String header, String content) {
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        return alert.showAndWait();
    }

    /**
     * For plain notices the pressed button is of no interest, so the result is dropped.
     */
    private static void show(AlertType type, String title, String header, String content) {
        show(new Alert(type), title, header, content);
    }

    /**
     * An error with the exception's stack trace in the expandable part.
     */
    public static void showException(String title, String header, String content, Exception exception) {
        Alert alert = new Alert(AlertType.ERROR);
        StringWriter trace = new StringWriter();
        // The trace is printed into a string buffer, so the whole stack, cause chain included,
        // lands in the read-only text area behind the alert's details toggle.
        exception.printStackTrace(new PrintWriter(trace));
        TextArea area = new TextArea(trace.toString());
        area.setEditable(false);
        alert.getDialogPane().setExpandableContent(area);
        // A null content falls back to the exception's own text, such as "java.io.IOException:
        // message".
        show(alert, title, header, content == null ? exception.toString() : content);
    }

    /**
     * Asks for e-mail and password; both parts are null when cancelled.
     */
    public static Pair<String, String> showLogin(String title, String header) {
        return showCredentials(title, header, "E-mail");
    }

    /**
     * Asks for the timestamp authority's user and password; both parts are null when cancelled.
     */
    public static Pair<String, String> showLoginCamerfirma(String title, String header) {
        return showCredentials(title, header, "Usuario");
    }

    private static Pair<String, String> showCredentials(String title, String header, String userPrompt) {
        Dialog<Pair<String, String>> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setHeaderText(header);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        TextField user = new TextField();
        user.setPromptText(userPrompt);
        PasswordField password = new PasswordField();
        password.setPromptText("Password");
        dialog.getDialogPane().setContent(new VBox(10, user, password));
        // One pair of nulls serves both the Cancel button and a close with no result, so callers
        // test getKey() for null rather than the pair itself.
        Pair<String, String> cancelled = new Pair<>(null, null);
        // The fields are read only when OK is pressed; an empty field then gives "" and not null,
        // so an empty e-mail still counts as an answer.
        dialog.setResultConverter(button -> button == ButtonType.OK
                ? new Pair<>(user.getText(), password.getText()) : cancelled);
        return dialog.showAndWait().orElse(cancelled);
    }

    /**
     * Offers the certificates of the Windows store ("SUBJECT$serial"); null when cancelled.
     */
    public static String showRepository(String title, String header) {
        // With a null default nothing is preselected, and OK without a choice also ends in null.
        ChoiceDialog<String> dialog = new ChoiceDialog<>(null, Certificate.getCertificates());
        dialog.setTitle(title);
        dialog.setHeaderText(header);
        return dialog.showAndWait().orElse(null);
    }

    /**
     * Asks for a text; null when cancelled.
     */
    public static String showChoiceInput(String title, String header, String content, String defaultValue) {
        TextInputDialog dialog = new TextInputDialog(defaultValue);
        dialog.setTitle(title);
        dialog.setHeaderText(header);
        dialog.setContentText(content);
        return dialog.showAndWait().orElse(null);
    }

    /**
     * Asks how to choose the documents: "file" for Individual, "folder" for Lote, null when
     * cancelled.
     */
    public static String showConfirmCustom(String title, String header, String content) {
        ButtonType file = new ButtonType("Individual");
        ButtonType folder = new ButtonType("Lote");
        // The buttons are compared by identity with the two made in this call; closing the alert
        // without a button counts as Cancel.
        ButtonType answer = show(new Alert(AlertType.CONFIRMATION, null, file, folder, ButtonType.CANCEL),
                title, header, content).orElse(ButtonType.CANCEL);
        return answer == file ? "file" : answer == folder ? "folder" : null;
    }
}
