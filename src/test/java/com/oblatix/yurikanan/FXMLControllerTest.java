package com.oblatix.yurikanan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblatix.yurikanan.dao.Config;
import com.oblatix.yurikanan.dss.Certificate;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The window as MainApp loads and shows it: locked until the licence login, then each signature type button
 * shows its own settings. Needs a display (xvfb-run).
 */
class FXMLControllerTest {

    private Parent root;
    private FXMLController controller;

    @BeforeAll
    static void toolkit() {
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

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
                    assertEquals(type + "-BASELINE-T", level.getValue());
                }
            }
        } finally {
            Config.strTypeSign = saved[0];
            Config.strTimeStamping = saved[1];
            Config.strLevel = saved[2];
        }
    }
}
