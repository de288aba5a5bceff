/*
 * Drives the real main window on the JavaFX thread and checks what the user sees: the locked state
 * before login, which settings pane each signature-type button shows, how the driver combo sets
 * the DNIe flag, which level the level combos restore, and a whole PAdES signing run with a .p12
 * key. Every test loads a fresh window through the same FXML and resources as MainApp and shares
 * the static Config and Certificate state. Dialogs raised by the signing are answered from a
 * second thread.
 */
package com.oblatix.yurikanan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblatix.yurikanan.common.PKCS;
import com.oblatix.yurikanan.common.Record;
import com.oblatix.yurikanan.dao.Config;
import com.oblatix.yurikanan.dss.Certificate;
import com.oblatix.yurikanan.dss.Setup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.MapChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window as MainApp loads and shows it: locked until the licence login, then each signature type button
 * shows its own settings. Needs a display (xvfb-run).
 */
class FXMLControllerTest {

    /**
     * Set anew by each onFxThread call, so lookups after it see the window of the last action.
     */
    private Parent root;
    private FXMLController controller;

    @BeforeAll
    static void toolkit() {
        // Starts the toolkit once for the whole class; implicit exit is off so hiding the last
        // window doesn't shut the FX thread down between tests.
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    /**
     * Builds and shows a new window, runs the action and hides it, all in one runLater task; the
     * caller waits up to 30 seconds, and an error thrown on the FX thread comes back from get as
     * an ExecutionException that fails the test.
     */
    private void onFxThread(Runnable action) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("/fxml/Scene.fxml"));
                root = loader.load();
                controller = loader.getController();
                controller.setMainWindow(new MainApp());
                controller.loadBackground("/images/background.jpg");
                Stage stage = new Stage();
                stage.setScene(new Scene(root));
                stage.show();
                action.run();
                stage.hide();
                done.complete(null);
            } catch (Throwable ex) {
                done.completeExceptionally(ex);
            }
        });
        done.get(30, TimeUnit.SECONDS);
    }

    private boolean visible(String id) {
        return root.lookup("#" + id).isVisible();
    }

    @Test
    void untilTheLoginOnlyTheMenuWorks() throws Exception {
        onFxThread(() -> controller.btnCAdES_Click());

        // Without initialize() the click must leave the signature type as it was, so this expects
        // Config.strTypeSign to be PAdES when the test starts.
        assertEquals("PAdES", Config.strTypeSign);
        assertTrue(root.lookup("#PaneGeneral").isDisable());
        for (String job : new String[] {"btnPAdES", "btnCAdES", "btnXAdES", "btnOpenFiles", "btnOpenFolder", "btnFirmarTodo", "btnValidarDocumentos"}) {
            assertTrue(root.lookup("#" + job).isDisable(), job);
        }
    }

    @Test
    void eachTypeButtonShowsItsOwnPaneAndDescription() throws Exception {
        String[][] expected = {
            {"CAdES", "PaneConfigCAdES", "Firme gráficos y multimedia."},
            {"XAdES", "PaneConfigXAdES", "Firme documentos XML."},
            {"PAdES", "PaneConfigPAdES", "Firme documentos PDF."},
        };
        for (String[] type : expected) {
            onFxThread(() -> {
                // Calling initialize() after the window is shown is what leaves PaneGeneral
                // enabled for the checks below.
                controller.initialize();
                switch (type[0]) {
                    case "CAdES": controller.btnCAdES_Click(); break;
                    case "XAdES": controller.btnXAdES_Click(); break;
                    default: controller.btnPAdES_Click(); break;
                }
            });
            assertFalse(root.lookup("#PaneGeneral").isDisable());
            for (String pane : new String[] {"PaneConfigPAdES", "PaneConfigCAdES", "PaneConfigXAdES"}) {
                assertEquals(pane.equals(type[1]), visible(pane), pane);
            }
            assertEquals(type[2], ((Label) root.lookup("#LblDescripcion")).getText());
            Node preview = root.lookup("#PaneVistaPrevia");
            // Only the PAdES setting shows the page preview.
            assertEquals(type[0].equals("PAdES"), preview.isVisible());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void choosingDnieSetsTheDniFlagAndAnotherDriverClearsIt() throws Exception {
        Boolean[] dni = new Boolean[2];
        onFxThread(() -> {
            controller.initialize();
            ComboBox<String> drivers = (ComboBox<String>) root.lookup("#cmbDriver");
            drivers.setValue("DNIe");
            // Read right after each setValue, so the flag must change synchronously from the
            // combo's value listener.
            dni[0] = Certificate.getDni();
            drivers.setValue("ACOS5");
            dni[1] = Certificate.getDni();
        });

        assertTrue(dni[0]);
        assertFalse(dni[1]);
    }

    @Test
    @SuppressWarnings("unchecked")
    void theLevelCombosShowOneOfTheirItemsAndRestoreTheSavedLevel() throws Exception {
        // Config is static and shared by all tests, so the three fields are saved here and
        // restored in finally even when an assertion fails.
        String[] saved = {Config.strTypeSign, Config.strTimeStamping, Config.strLevel};
        try {
            for (String type : new String[] {"CAdES", "XAdES"}) {
                for (String timeStamp : new String[] {"Ninguno", "Camerfirma"}) {
                    Config.strTypeSign = type;
                    Config.strTimeStamping = timeStamp;
                    Config.strLevel = type + "-BASELINE-T";
                    onFxThread(() -> controller.initialize());
                    ComboBox<String> level = (ComboBox<String>) root.lookup("#cmbLevel" + type);

                    assertTrue(level.getItems().contains(level.getValue()), type + " " + timeStamp + ": " + level.getValue());
                    // Example: CAdES with timestamp Ninguno must still show "CAdES-BASELINE-T" and
                    // have it among the items.
                    assertEquals(type + "-BASELINE-T", level.getValue());
                }
            }
        } finally {
            Config.strTypeSign = saved[0];
            Config.strTimeStamping = saved[1];
            Config.strLevel = saved[2];
        }
    }

    /** Answers the next dialog the program shows: types the text into its field, if it has one, and presses OK. */
    private static void answer(String text) throws Exception {
        // Polls every 100 ms until some window holds a dialog pane; each pass looks on the FX
        // thread and waits up to 10 seconds for the result.
        for (boolean answered = false; !answered; Thread.sleep(100)) {
            CompletableFuture<Boolean> found = new CompletableFuture<>();
            Platform.runLater(() -> {
                for (Window window : List.copyOf(Window.getWindows())) {
                    DialogPane dialog = (DialogPane) window.getScene().getRoot().lookup(".dialog-pane");
                    // The isDone check makes one pass answer at most one dialog.
                    if (dialog != null && !found.isDone()) {
                        if (dialog.lookup(".text-field") != null) {
                            ((TextField) dialog.lookup(".text-field")).setText(text);
                        }
                        found.complete(true);
                        ((Button) dialog.lookupButton(ButtonType.OK)).fire();
                    }
                }
                // Has no effect when a dialog was found, since the future is already complete.
                found.complete(false);
            });
            answered = found.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void signingAPdfFromTheWindowChangesItsControlsOnTheFxThreadAndNamesTheOutputAfterTheSource(@TempDir Path dir) throws Exception {
        Path p12 = Setup.keyStore(dir.resolve("firma.p12"), "Ana Soto");
        Path pdf = Setup.pdf(dir.resolve("REPORTE.PDF"));
        Path saveFolder = Files.createDirectory(dir.resolve("firmados"));
        AtomicBoolean offTheFxThread = new AtomicBoolean();
        Record.Item row = new Record.Item("REPORTE.PDF", "Pendiente", pdf.toString(), null);
        // Runs beside the FX thread and answers the two dialogs that the signing shows, the first
        // with the text "Conformidad".
        Future<?> dialogs = Executors.newSingleThreadExecutor().submit(() -> {
            answer("Conformidad");
            answer(null);
            return null;
        });

        onFxThread(() -> {
            controller.initialize();
            controller.btnPAdES_Click();
            // as cmbDriver's "Examinar..." choice leaves it
            Certificate.setPkcs(PKCS.PKCS12);
            Certificate.setPath(p12.toString());
            TableView<Record.Item> table = (TableView<Record.Item>) root.lookup("#tvwInformacion");
            table.getItems().add(row);
            ((TextField) root.lookup("#txtPwd")).setText(Setup.PASSWORD);
            ((TextField) root.lookup("#txtSaveDoc")).setText(saveFolder + Config.DS);
            // Both listeners latch true the first time their change arrives off the FX thread;
            // compareAndSet from false keeps a later on-thread change from clearing it.
            root.lookup("#lblStatusProgress").visibleProperty().addListener((property, before, after) -> offTheFxThread.compareAndSet(false, !Platform.isFxApplicationThread()));
            table.getProperties().addListener((MapChangeListener<Object, Object>) change -> offTheFxThread.compareAndSet(false, !Platform.isFxApplicationThread()));
            try {
                // as the open buttons leave the window once they have filled the table
                Field openDocument = FXMLController.class.getDeclaredField("openDocument");
                openDocument.setAccessible(true);
                openDocument.set(controller, true);
                Method controlDisable = FXMLController.class.getDeclaredMethod("controlDisable", Boolean.class);
                controlDisable.setAccessible(true);
                controlDisable.invoke(controller, false);
                controller.btnFirmarTodo_Click();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // Waits up to 90 seconds for both dialogs to have been answered before the results are
        // checked.
        dialogs.get(90, TimeUnit.SECONDS);

        assertEquals("Firmado", row.getStatusfile());
        // The output keeps the source's base name, adds "_firmado" and a lower-case extension:
        // REPORTE.PDF becomes REPORTE_firmado.pdf in the chosen save folder.
        assertTrue(Files.exists(saveFolder.resolve("REPORTE_firmado.pdf")));
        assertFalse(offTheFxThread.get());
    }
}
