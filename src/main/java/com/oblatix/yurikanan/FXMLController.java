/*
 * Runs the main window of a JavaFX desktop tool that signs and validates files with the DSS
 * library. After a login, the user picks PAdES, CAdES or XAdES, a certificate source, a time-stamp
 * choice and options, loads files, and then signs or validates them. Settings live in static
 * Config fields: initialize() copies them into the controls, and windowClosing() and the combo
 * handlers write them back. Signing parameters go to Signature, Certificate and PositionXY through
 * static setters before a worker starts. The sign and validate jobs are JavaFX Tasks on new
 * threads that walk the table rows, store a status in each Record.Item, refresh the table through
 * Platform.runLater and drive the progress indicator through a binding. setMainWindow() disables
 * the general pane until a successful login runs initialize() and loadDataDriver(), and
 * controlDisable() with the openDocument flag decides which buttons work between runs.
 */
package com.oblatix.yurikanan;

import com.oblatix.yurikanan.common.Driver;
import com.oblatix.yurikanan.common.FxDialogs;
import com.oblatix.yurikanan.common.Logger;
import com.oblatix.yurikanan.common.PKCS;
import com.oblatix.yurikanan.common.PositionXY;
import com.oblatix.yurikanan.common.Record;
import com.oblatix.yurikanan.common.TimeStamping;
import com.oblatix.yurikanan.common.TypeSign;
import com.oblatix.yurikanan.common.Utility;
import com.oblatix.yurikanan.dao.Config;
import com.oblatix.yurikanan.dao.Loggers;
import com.oblatix.yurikanan.dao.Login;
import com.oblatix.yurikanan.dss.Certificate;
import com.oblatix.yurikanan.dss.Signature;

import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.SignatureLevel;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Rectangle;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.util.Pair;

import org.apache.commons.io.FilenameUtils;

public class FXMLController implements Initializable {
/**
 * Main application, set by setMainWindow(). Its stageMain is the owner of every file and folder
 * chooser opened here, so the handlers that open choosers need setMainWindow() to have run first.
 */
private MainApp appMain;
    @FXML private AnchorPane anc;
    @FXML private Pane PaneGeneral;
    @FXML private Pane PaneInformacion;
    @FXML private Pane PaneConfigPAdES;
    @FXML private Pane PaneConfigCAdES;
    @FXML private Pane PaneConfigXAdES;
    @FXML private Pane PaneVistaPrevia;
    @FXML private Pane PaneContainer;
    
    @FXML private ImageView btnGeneral;
    @FXML private ImageView btnInformacion;
    @FXML private ImageView lblVistaPrevia;
    
    /**
     * Packaging choices. initialize(URL, ResourceBundle) puts them in one ToggleGroup, and
     * initialize() enables and preselects them per format. Their label texts are what
     * windowClosing() saves and what Utility.getSignaturePackaging receives, so a changed label in
     * the FXML changes the value passed on.
     */
    @FXML private RadioButton optEnveloped;
    @FXML private RadioButton optEnveloping;
    @FXML private RadioButton optDetached;
    
    /**
     * These raw-typed combos hold plain strings. Their values are read back with
     * getValue().toString() and compared with SignatureLevel names or with "Ninguno", so items
     * must be added as those same strings.
     */
    @FXML private ComboBox cmbDriver;
    @FXML private ComboBox cmbLevelCAdES;
    @FXML private ComboBox cmbAlgoritmoCAdES;
    @FXML private ComboBox cmbLevelXAdES;
    @FXML private ComboBox cmbAlgoritmoXAdES;
    @FXML private ComboBox cmbTimeStamp;
    
    @FXML private PasswordField txtPwd;
    @FXML private TextField txtSaveDoc;
    @FXML private TextField txtSelecionarRubrica;
    @FXML private TextField txtNroPagina;
    
    @FXML private CheckBox chkRevicisionFinal;
    
    /**
     * Rows shared by the open, sign and validate paths. The worker tasks read each item's path and
     * name, write its status and signer back, and then post a table refresh.
     */
    @FXML private TableView<Record.Item> tvwInformacion;
    @FXML private TableColumn<Record.Item, String> nameFile;
    @FXML private TableColumn<Record.Item, String> statusFile;
    @FXML private TableColumn<Record.Item, String> pathFile;
    
    @FXML private ImageView btnOpenFiles;
    @FXML private ImageView btnOpenFolder;
    @FXML private ImageView btnFirmarTodo;
    @FXML private ImageView btnValidarDocumentos;
    @FXML private ImageView btnPAdES;
    @FXML private ImageView btnCAdES;
    @FXML private ImageView btnXAdES;
    @FXML private ImageView background;
    
    /**
     * FXMLLoader assigns injected fields after the constructor, so when the FXML defines this id,
     * the indicator created here is replaced. Its progress is bound to the running Task, and the
     * two listeners in initialize(URL, ResourceBundle) turn its state into the status label text.
     */
    @FXML private ProgressIndicator pind=new ProgressIndicator(0);
    @FXML private Label lblStatusProgress;
    @FXML private Label LblDescripcion;
    
    /**
     * Cells of a 6 by 8 grid for the visible stamp position. pos_NN, for NN from 1 to 48, sits in
     * row (NN-1)/6 and column (NN-1)%6, and its click handler sends the matching X and Y to
     * PositionXY.
     */
    @FXML private Rectangle pos_01;
    @FXML private Rectangle pos_02;
    @FXML private Rectangle pos_03;
    @FXML private Rectangle pos_04;
    @FXML private Rectangle pos_05;
    @FXML private Rectangle pos_06;
    @FXML private Rectangle pos_07;
    @FXML private Rectangle pos_08;
    @FXML private Rectangle pos_09;
    @FXML private Rectangle pos_10;
    @FXML private Rectangle pos_11;
    @FXML private Rectangle pos_12;
    @FXML private Rectangle pos_13;
    @FXML private Rectangle pos_14;
    @FXML private Rectangle pos_15;
    @FXML private Rectangle pos_16;
    @FXML private Rectangle pos_17;
    @FXML private Rectangle pos_18;
    @FXML private Rectangle pos_19;
    @FXML private Rectangle pos_20;
    @FXML private Rectangle pos_21;
    @FXML private Rectangle pos_22;
    @FXML private Rectangle pos_23;
    @FXML private Rectangle pos_24;
    @FXML private Rectangle pos_25;
    @FXML private Rectangle pos_26;
    @FXML private Rectangle pos_27;
    @FXML private Rectangle pos_28;
    @FXML private Rectangle pos_29;
    @FXML private Rectangle pos_30;
    @FXML private Rectangle pos_31;
    @FXML private Rectangle pos_32;
    @FXML private Rectangle pos_33;
    @FXML private Rectangle pos_34;
    @FXML private Rectangle pos_35;
    @FXML private Rectangle pos_36;
    @FXML private Rectangle pos_37;
    @FXML private Rectangle pos_38;
    @FXML private Rectangle pos_39;
    @FXML private Rectangle pos_40;
    @FXML private Rectangle pos_41;
    @FXML private Rectangle pos_42;
    @FXML private Rectangle pos_43;
    @FXML private Rectangle pos_44;
    @FXML private Rectangle pos_45;
    @FXML private Rectangle pos_46;
    @FXML private Rectangle pos_47;
    @FXML private Rectangle pos_48;
    
    /**
     * Set true when a file list for signing is loaded. It becomes false when a run ends, except
     * after a failed signing run, which sets it true, and initialize() also sets it false.
     * controlDisable(false) reads it to switch the sign button, and each sign branch refuses to
     * start while it is false.
     */
    private Boolean openDocument = false;
    /**
     * Number of files in the current validation run whose Signature.Validation call returned
     * false. It is reset to 0 when a sign or validate click starts, incremented on the worker
     * thread, and read by succeeded() for the message and the log line.
     */
    private Integer count_files_sin_validate = 0;
    /**
     * Turns true once at least one file is added to the current validation list. taskValidation()
     * cancels itself while it is still false, and the completion handlers use it to choose their
     * messages.
     */
    private Boolean hayfiles_validate= false;
    /**
     * Classpath resource drawn, as an ImagePattern, into the position cell that was last clicked.
     */
    private String sello= "/images/icono-firma.jpg";
    
    /**
     * Called by FXMLLoader once the fields are injected. Shows the general pane with the PAdES
     * settings, prepares the table, groups the packaging radios, fills the fixed combos and
     * installs the progress and key listeners. The certificate-source combo stays empty until
     * loadDataDriver() runs after login, and the per-format state is set later by the no-argument
     * initialize().
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) { 
        PaneGeneral.setVisible(true);
        PaneInformacion.setVisible(false);
        
        PaneConfigPAdES.setVisible(true);
        PaneConfigCAdES.setVisible(false);
        PaneConfigXAdES.setVisible(false);
        
        // Record.CreateTable receives the table here, before the open or validate handlers load
        // any rows into it.
        Record.CreateTable(tvwInformacion);

        // A single group makes the three packaging choices exclusive: selecting one clears the
        // other two. The sign and close code tests isSelected() on them in a fixed order.
        ToggleGroup group = new ToggleGroup();
        optEnveloped.setToggleGroup(group);
        optEnveloping.setToggleGroup(group);
        optDetached.setToggleGroup(group); 
        
        // Cargando combos
        loadDataTimeStamp();
        // Level items are the B and T baselines of each format, and digest items are the SHA256
        // and SHA512 names. initialize() later selects among them using the saved Config strings
        // or the literal "SHA256".
        loadDataLevelCAdES();
        loadDataAlgoritmoCAdES();
        loadDataLevelXAdES();
        loadDataAlgoritmoXAdES();
        
        // change the values of "lblStatusProgress" label
        pind.indeterminateProperty().addListener(
                (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            // A Task's progress starts at -1, and a ProgressIndicator is indeterminate while its
            // progress is negative. So right after the binding to a new Task, the label reads
            // "Calculando...", and it switches to "En progreso..." at the first updateProgress
            // call.
            if(newValue){
                lblStatusProgress.setText("Calculando...");
                lblStatusProgress.setAlignment(Pos.CENTER);
                lblStatusProgress.setTextFill(Color.BLUE);
            }else{
                lblStatusProgress.setText("En progreso...");
                lblStatusProgress.setAlignment(Pos.CENTER);
                lblStatusProgress.setTextFill(Color.BLACK);
            }
        });
        
        // change the values of "pind" Progress Indicator
        pind.progressProperty().addListener(
            (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            // Fires when a bound Task reports its last item; for example, updateProgress(3, 3)
            // gives 1.0. The outcome shown comes from the shared Signature error flag at that
            // moment, not from the Task's state.
            if(newValue.doubleValue()==1){
                lblStatusProgress.setAlignment(Pos.CENTER);
                // Finds the node that the indicator's skin styles as ".percentage" and overwrites
                // its text with a word.
                javafx.scene.text.Text text= (javafx.scene.text.Text) pind.lookup(".percentage");
                
                // Validation runs bind the indicator too, so after a validation run this label
                // also reflects the Signature error flag.
                if(!Signature.getErr()){
                    text.setText("Listo");
                    lblStatusProgress.setText("¡Muy bien!");
                    lblStatusProgress.setTextFill(Color.GREEN);
                }else{
                    text.setText("Error");
                    lblStatusProgress.setText("¡Algo pasó!");
                    lblStatusProgress.setTextFill(Color.RED);
                }
            }
        });
        
        Tooltip tooltip = new Tooltip();
        tooltip.setText(
                "Presione ENTER para\n" +
                "hacer efecto el cambio"); 
        Image image = new Image(getClass().getResourceAsStream("/images/icon-informacion.png")); 
        tooltip.setGraphic(new ImageView(image)); 
        txtNroPagina.setTooltip(tooltip);
        
        // Deleting the rubric text with Delete or Backspace turns an empty field into null. The
        // PAdES sign path treats a non-null text as a chosen image that must exist, and stops with
        // a warning otherwise. Null means no image and clears Config.strImgRubric.
        txtSelecionarRubrica.setOnKeyReleased(new EventHandler<KeyEvent>(){
            @Override
            public void handle(KeyEvent ke){
                KeyCode kc=ke.getCode();
                if(kc.equals(KeyCode.DELETE)||kc.equals(KeyCode.BACK_SPACE)){
                    try{
                        if(txtSelecionarRubrica.getText().equals("")){
                            txtSelecionarRubrica.setText(null);
                        }
                    }catch(Exception e){
                        txtSelecionarRubrica.setText(null);
                    }
                }
            }
        });
    }    
    
    /**
     * Resets the window for the current Config.strTypeSign after a login or a format switch. It
     * clears the file list, enables the general pane and controls, shows the matching settings and
     * preview panes, and fixes which packaging choices are allowed. It then selects level and
     * digest from the saved Config values, copies the other saved settings into the fields,
     * attaches the combo handlers and moves the stamp to the first cell. An unknown strTypeSign
     * matches no case and leaves the panes and radios as they were.
     */
    public void initialize(){
        tvwInformacion.getItems().clear();
        PaneGeneral.setDisable(false);
        controlDisable(false);
        
        // Each case sets the three format icons, the visible settings pane and the preview panes.
        // Only PAdES shows the position grid, matching the sign path, where only the PAdES branch
        // passes a rubric and page number to Signature.
        switch (Config.strTypeSign){
            case "PAdES":
                // Configurando panel
                btnPAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-pades-selected.png")));
                btnCAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-cades.png")));
                btnXAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-xades.png")));
                PaneConfigPAdES.setVisible(true);
                PaneConfigCAdES.setVisible(false);
                PaneConfigXAdES.setVisible(false);
                
                PaneGeneral.setVisible(true);
                PaneInformacion.setVisible(false);
                lblVistaPrevia.setVisible(true);
                PaneVistaPrevia.setVisible(true);
                PaneContainer.setVisible(true);
                
                // Personalización para firma PAdES
                optEnveloped.setDisable(false);
                // PAdES allows only enveloped packaging: it is enabled and selected, and the other
                // two choices are disabled and cleared.
                optEnveloped.setSelected(true);
                optEnveloping.setDisable(true);
                optEnveloping.setSelected(false);
                optDetached.setDisable(true);
                optDetached.setSelected(false);
                LblDescripcion.setText("Firme documentos PDF.");
            break;
            case "CAdES":
                // Configurando panel
                btnPAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-pades.png")));
                btnCAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-cades-selected.png")));
                btnXAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-xades.png")));
                PaneConfigPAdES.setVisible(false);
                PaneConfigCAdES.setVisible(true);
                PaneConfigXAdES.setVisible(false);
                
                PaneGeneral.setVisible(true);
                PaneInformacion.setVisible(false);
                lblVistaPrevia.setVisible(false);
                PaneVistaPrevia.setVisible(false);
                PaneContainer.setVisible(false);
                
                // Personalización para firma CAdES
                optEnveloped.setDisable(true);
                // For CAdES, enveloping is the one enabled and selected choice, while enveloped
                // and detached are disabled and cleared.
                optEnveloped.setSelected(false);
                optEnveloping.setDisable(false);
                optEnveloping.setSelected(true);
                optDetached.setDisable(true);
                optDetached.setSelected(false);
                LblDescripcion.setText("Firme gráficos y multimedia.");
                
                // Without a time-stamp service ("Ninguno"), a saved CAdES B or T level is kept.
                // Anything else becomes B, including the empty string windowClosing() saves for
                // PAdES and a level left over from XAdES. With a service chosen, the level is
                // forced to T.
                if (Config.strTimeStamping.equals("Ninguno")){
                    if (Config.strLevel.equals("")){
                        cmbLevelCAdES.getSelectionModel().select(
                                SignatureLevel.CAdES_BASELINE_B.toString());
                    }else if (
                            !Config.strLevel.equals(SignatureLevel.CAdES_BASELINE_B.toString()) && 
                            !Config.strLevel.equals(SignatureLevel.CAdES_BASELINE_T.toString())){
                        cmbLevelCAdES.getSelectionModel().select(
                                SignatureLevel.CAdES_BASELINE_B.toString());
                    }else{
                        cmbLevelCAdES.getSelectionModel().select(
                                Config.strLevel);
                    }
                }else{
                    cmbLevelCAdES.getSelectionModel().select(
                            SignatureLevel.CAdES_BASELINE_T.toString());
                }

                // An empty saved digest, as windowClosing() stores for PAdES, selects "SHA256";
                // otherwise the saved name is selected as it is.
                if (Config.strAlgorithm.equals("")){
                    cmbAlgoritmoCAdES.getSelectionModel().select(
                            "SHA256");
                }else{
                    cmbAlgoritmoCAdES.getSelectionModel().select(
                            Config.strAlgorithm);
                }
            break;
            case "XAdES":
                // Configurando panel
                btnPAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-pades.png")));
                btnCAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-cades.png")));
                btnXAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-xades-selected.png")));
                PaneConfigPAdES.setVisible(false);
                PaneConfigCAdES.setVisible(false);
                PaneConfigXAdES.setVisible(true);
                
                PaneGeneral.setVisible(true);
                PaneInformacion.setVisible(false);
                lblVistaPrevia.setVisible(false);
                PaneVistaPrevia.setVisible(false);
                PaneContainer.setVisible(false);
                
                // Personalización para firma XAdES
                optEnveloped.setDisable(true);
                // Enveloped and then enveloping are selected in turn, and in the shared toggle
                // group the later call wins. So enveloping ends up selected, enveloped stays
                // disabled, and detached stays enabled as the other choice.
                optEnveloped.setSelected(true);
                optEnveloping.setDisable(false);
                optEnveloping.setSelected(true);
                optDetached.setDisable(false);
                optDetached.setSelected(false);
                LblDescripcion.setText("Firme documentos XML.");
                
                // Same level rule as the CAdES branch, applied to the XAdES B and T levels.
                if (Config.strTimeStamping.equals("Ninguno")){
                    if (Config.strLevel.equals("")){
                        cmbLevelXAdES.getSelectionModel().select(
                                SignatureLevel.XAdES_BASELINE_B.toString());
                    }else if (
                            !Config.strLevel.equals(SignatureLevel.XAdES_BASELINE_B.toString()) && 
                            !Config.strLevel.equals(SignatureLevel.XAdES_BASELINE_T.toString())){
                        cmbLevelXAdES.getSelectionModel().select(
                                SignatureLevel.XAdES_BASELINE_B.toString());
                    }else{
                        cmbLevelXAdES.getSelectionModel().select(
                                Config.strLevel);
                    }
                }else{
                    cmbLevelXAdES.getSelectionModel().select(
                            SignatureLevel.XAdES_BASELINE_T.toString());
                }

                if (Config.strAlgorithm.equals("")){
                    cmbAlgoritmoXAdES.getSelectionModel().select(
                            "SHA256");
                }else{
                    cmbAlgoritmoXAdES.getSelectionModel().select(
                            Config.strAlgorithm);
                }
            break;
        }
        // On the first call no time-stamp handler is attached yet, so this selection does not run
        // its logic. On later calls the handler attached by the previous call is still there and
        // runs if the value changes.
        cmbTimeStamp.getSelectionModel().select(Config.strTimeStamping);
        txtSaveDoc.setText(Config.strSavePathDocument);
        txtSelecionarRubrica.setText(Config.strSelectRubric);
        // strPageNumber is numeric, because windowClosing() stores Integer.parseInt of this field,
        // so it is turned back into text here.
        txtNroPagina.setText(Config.strPageNumber.toString());
        chkRevicisionFinal.setSelected(Config.strChekingEnd);
        openDocument = false;
        
//        cargando eventos combos
        cmbDriver_Action();
        cmbDriver.getSelectionModel().select(Config.strDriver);
        cmbTimeStamp_Action();
        cmbLevelCAdES_Action();
        cmbAlgoritmoCAdES_Action();
        cmbLevelXAdES_Action();
        cmbAlgoritmoXAdES_Action();
        // Each initialize() ends by moving the stamp to the top-left cell, X 10 and Y 10.
        pos_01_MouseClick();
    }
    
    /**
     * Loads a classpath image into the background view.
     */
    public void loadBackground(String path_background){
        background.setImage(new Image(getClass().getResourceAsStream(path_background)));
    }
    
    /**
     * Keeps the application as the owner of the dialogs and disables the general pane. The pane
     * stays disabled until a login with result 5 runs initialize(), which enables it.
     */
    public void setMainWindow(MainApp main) {
        appMain = main;
        PaneGeneral.setDisable(true);
    }
    
    /**
     * Saves the window state into Config and logs the user out, but only when someone is logged in
     * (user_id not 0). Packaging takes the label of the first selected radio, in the order
     * enveloped, enveloping, detached. Level and digest are saved for CAdES and XAdES and set to
     * empty strings otherwise, which initialize() later reads as a request for the defaults.
     */
    public void windowClosing() throws Exception{
        if (Config.user_id != 0) {
            if (optEnveloped.isSelected()) {
                Config.strPackaging = optEnveloped.getText();
            } else if (optEnveloping.isSelected()) {
                Config.strPackaging = optEnveloping.getText();
            } else if (optDetached.isSelected()) {
                Config.strPackaging = optDetached.getText();
            }

            switch (Config.strTypeSign) {
                case "CAdES":
                    Config.strLevel = cmbLevelCAdES.getValue().toString();
                    Config.strAlgorithm = cmbAlgoritmoCAdES.getValue().toString();
                break;
                case "XAdES":
                    Config.strLevel = cmbLevelXAdES.getValue().toString();
                    Config.strAlgorithm = cmbAlgoritmoXAdES.getValue().toString();
                break;
                default:
                    Config.strLevel = "";
                    Config.strAlgorithm = "";
                break;
            }
            Config.strTimeStamping = cmbTimeStamp.getValue().toString();
            Config.strSavePathDocument = txtSaveDoc.getText();
            Config.strSelectRubric = txtSelecionarRubrica.getText();
            // A page text that is no number keeps the saved page number, so the settings are still
            // written and the user logged out.
            try {
                Config.strPageNumber = Integer.parseInt(txtNroPagina.getText());
            } catch (NumberFormatException e) {
            }
            Config.strChekingEnd = chkRevicisionFinal.isSelected();
            Config.writer();
            Login.offLine();
            Loggers.add("Close", "Se cerro Personal Signature®");
            Logger.info("Se cerro Personal Signature®");
        }
    }
    
    /**
     * Fills the certificate-source combo from three Config flags. The PKCS#11 flag adds the five
     * token drivers, the PKCS#7 flag adds the WindowsRepository entry, and the PKCS#12 flag adds
     * "Examinar..." for a .p12 file. Items are appended to whatever the combo holds;
     * btnLicencia_Click() calls this after initialize() on a successful login.
     */
    private void loadDataDriver(){
        if (Config.strPkcs11) {
            cmbDriver.getItems().addAll(Driver.ACOS5.toString());
            cmbDriver.getItems().addAll(Driver.Nano.toString());
            cmbDriver.getItems().addAll(Driver.ACR101I.toString());
            cmbDriver.getItems().addAll(Driver.CryptoID.toString());
            cmbDriver.getItems().addAll(Driver.DNIe.toString());
        }
        if (Config.strPkcs7) {
           cmbDriver.getItems().addAll(Driver.WindowsRepository.toString());
        }
        if (Config.strPkcs12) {
            cmbDriver.getItems().addAll("Examinar...");
        }
    }
    /**
     * Adds one item per TimeStamping constant, in declaration order, as its toString(). The
     * handlers and the sign path compare these strings with "Ninguno" to mean no time stamp.
     */
    private void loadDataTimeStamp(){
        TimeStamping[] timeStampList = TimeStamping.values();
        for (TimeStamping timeStamp : timeStampList) {
            cmbTimeStamp.getItems().addAll(timeStamp.toString());
        }
    }
    /**
     * Only the B and T baselines are offered, matching the two levels that the CAdES and XAdES
     * sign branches pass to Signature.
     */
    private void loadDataLevelCAdES(){
        cmbLevelCAdES.getItems().addAll(
                SignatureLevel.CAdES_BASELINE_B.toString(), 
                SignatureLevel.CAdES_BASELINE_T.toString());
    }
    /**
     * The sign path turns the chosen name into a DigestAlgorithm through
     * Utility.getDigestAlgorithm for CAdES and XAdES. PAdES ignores these combos and uses SHA256.
     */
    private void loadDataAlgoritmoCAdES(){
        cmbAlgoritmoCAdES.getItems().addAll(
                DigestAlgorithm.SHA256.getName(), 
                DigestAlgorithm.SHA512.getName());
    }
    private void loadDataLevelXAdES(){
        cmbLevelXAdES.getItems().addAll(
                SignatureLevel.XAdES_BASELINE_B.toString(), 
                SignatureLevel.XAdES_BASELINE_T.toString());
    }
    private void loadDataAlgoritmoXAdES(){
        cmbAlgoritmoXAdES.getItems().addAll(
                DigestAlgorithm.SHA256.getName(), 
                DigestAlgorithm.SHA512.getName());
    }
    
//    Eventos de los combos
    public void cmbDriver_Action(){
        // Maps the chosen certificate source to a PKCS type on Certificate, readies the password
        // field, and stores the choice in Config.strDriver. Token drivers use PKCS#11 with a typed
        // password. The WindowsRepository entry uses PKCS#7 with a certificate picked by serial
        // number. "Examinar..." and any other value use PKCS#12.
        cmbDriver.setOnAction(event -> {
            // The DNIe flag is set at the start of each change, so choosing another source clears
            // it again.
            Certificate.setDni(cmbDriver.getValue().equals(Driver.DNIe.description()));
            if (cmbDriver.getValue().equals(Driver.ACOS5.description())
                    || cmbDriver.getValue().equals(Driver.ACR101I.description())
                    || cmbDriver.getValue().equals(Driver.CryptoID.description())
                    || cmbDriver.getValue().equals(Driver.DNIe.description())
                    || cmbDriver.getValue().equals(Driver.Nano.description())) {
                // The password is cleared and enabled so the user must type the token's password;
                // btnFirmarTodo_Click stops with a warning while the password text is empty.
                txtPwd.setText("");
                txtPwd.setDisable(false);
                Certificate.setPkcs(PKCS.PKCS11);
            } else if (cmbDriver.getValue().equals(Driver.WindowsRepository
                    .description())) {
                Certificate.setPkcs(PKCS.PKCS7);
                String select = FxDialogs.showRepository(
                        "Lista de certificados", 
                        "Selecione certificado digital con el que firmará");
                // A null result keeps PKCS7 set but leaves the earlier serial number and password
                // field as they were.
                if (select != null) {
                    // The placeholder text keeps the empty-password check in btnFirmarTodo_Click
                    // from rejecting the run. The field is disabled so it cannot be edited, and
                    // this text is still passed to Certificate.setPwd.
                    txtPwd.setText("xxxxxxxxxxxxx");
                    txtPwd.setDisable(true);
                    // The serial is the second piece after splitting on '$', parsed as a decimal
                    // BigInteger; for example, "entry$123456789" gives serial 123456789.
                    String srl = select.split("\\$")[1];
                    BigInteger serial = new BigInteger(srl);
                    Certificate.setSerialNumber(serial);
                }
            } else if (cmbDriver.getValue().toString().equals("Examinar...")) {
                // The .p12 path is passed to Certificate only when a file is picked. Cancelling
                // the chooser keeps PKCS12 and any earlier path.
                Certificate.setPkcs(PKCS.PKCS12);
                FileChooser fileChooser = new FileChooser();
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter(
                                "Intercambio de información personal",
                                "*.p12"));
                fileChooser.setTitle("Selecione certificado (.p12) a firmar");
                File pk12 = fileChooser.showOpenDialog(appMain.stageMain);
                if (pk12 != null) {
                    txtPwd.setText("");
                    txtPwd.setDisable(false);
                    Certificate.setPath(pk12.getAbsolutePath());
                }
            } else {
                // Any other value also selects PKCS12, without opening a file dialog.
                Certificate.setPkcs(PKCS.PKCS12);
            }
            // Stored on each change, so the next initialize() can select it again.
            Config.strDriver= cmbDriver.getValue().toString();
        });
    }
    public void cmbTimeStamp_Action(){
        // Keeps the level combos in step with the time-stamp choice: "Ninguno" moves both to B,
        // and any service moves both to T. The level handlers also set Config.strLevel and, on B,
        // select "Ninguno". That is already the value at this point, so no further change follows.
        cmbTimeStamp.setOnAction(event -> {
            Config.strTimeStamping = cmbTimeStamp.getValue().toString();
            if(Config.strTimeStamping.equals("Ninguno")){
                cmbLevelCAdES.getSelectionModel().select(SignatureLevel.CAdES_BASELINE_B.toString());
                cmbLevelXAdES.getSelectionModel().select(SignatureLevel.XAdES_BASELINE_B.toString());
            }else{
                cmbLevelCAdES.getSelectionModel().select(SignatureLevel.CAdES_BASELINE_T.toString());
                cmbLevelXAdES.getSelectionModel().select(SignatureLevel.XAdES_BASELINE_T.toString());
            }
            if(Config.strTimeStamping.equals("Camerfirma")){
                Pair<String, String> data = FxDialogs.showLoginCamerfirma(
                        "Acceso a Camerfirman",
                        "Ingrese Usuario y password para poder acceder \n" 
                        + "a Camerfirma");
                String user = data.getKey();
                String pwd = data.getValue();
                if(user==null || pwd==null){
                    System.out.println("Sin datos");
                }else{
                    System.out.println("Con datos");
                }
            }
        });
    }
    public void cmbLevelCAdES_Action(){
        // Saves the chosen CAdES level. Choosing B selects "Ninguno" in the time-stamp combo, and
        // that combo's handler then moves both level combos to B. Choosing T leaves the time-stamp
        // choice as it is.
        cmbLevelCAdES.setOnAction(event -> {
            Config.strLevel = cmbLevelCAdES.getValue().toString();
            if(Config.strLevel.equals(SignatureLevel.CAdES_BASELINE_B.toString())){
                cmbTimeStamp.getSelectionModel().select("Ninguno");
            }
        });
    }
    public void cmbAlgoritmoCAdES_Action(){
        // Saves the digest name as picked. The sign path reads the combo itself rather than this
        // Config field.
        cmbAlgoritmoCAdES.setOnAction(event -> {
            Config.strAlgorithm = cmbAlgoritmoCAdES.getValue().toString();
        });
    }
    public void cmbLevelXAdES_Action(){
        // Same rule as the CAdES level handler, applied to the XAdES combo.
        cmbLevelXAdES.setOnAction(event -> {
            Config.strLevel = cmbLevelXAdES.getValue().toString();
            if(Config.strLevel.equals(SignatureLevel.XAdES_BASELINE_B.toString())){
                cmbTimeStamp.getSelectionModel().select("Ninguno");
            }
        });
    }
    public void cmbAlgoritmoXAdES_Action(){
        // Mirrors the CAdES digest handler for the XAdES combo.
        cmbAlgoritmoXAdES.setOnAction(event -> {
            Config.strAlgorithm = cmbAlgoritmoXAdES.getValue().toString();
        });
    }
    
//    Eventos Menu
    public void Oblatix_Click(){
        // Opens a fixed web page in the system browser through java.awt.Desktop. Where Desktop or
        // its BROWSE action is not supported, the click does nothing. A bad URI or an I/O failure
        // is logged and shown in an exception dialog, and the three link handlers below work the
        // same way with other pages.
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if(desktop.isSupported(Desktop.Action.BROWSE)){
                        desktop.browse(new URI("https://www.northwind.example"));
                    }
            }
        } catch (URISyntaxException | IOException e) {
            Logger.exception(e);
            FxDialogs.showException("Exception", "Problemas", null, e);
        }
    }
    /**
     * With nobody logged in (user_id 0), asks for e-mail and password and passes them to
     * Login.getUser. Result 0 (server problem) and result 1 (invalid credentials) show a message
     * and open the login again. Result 5 completes the login by running initialize() and
     * loadDataDriver(). Any other result ends without a message. When someone is already logged
     * in, it shows the user and license data from Config instead.
     */
    public void btnLicencia_Click(){
        if (Config.user_id==0){
            Pair<String, String> data = FxDialogs.showLogin(
                    "Acceso a Personal Signature®",
                    "Ingrese E-mail y password para poder acceder \n" 
                    + "a Personal Signature®");
            String user = data.getKey();
            String pwd = data.getValue();
            
            // A null user or password ends the attempt without a message or a retry.
            if(user!=null && pwd!=null){
                try {
                    Integer login= Login.getUser(user, pwd);
                    switch (login){
                        case 0:
                            Loggers.add("Err", "Problemas con el servidor. Intentelo nuevamente.");
                            FxDialogs.showError(
                                    "Aviso", 
                                    null, 
                                    "Problemas con el servidor. Intentelo nuevamente.");
                            // The retry is a recursive call, so each failed attempt adds a stack
                            // frame until a login succeeds or the dialog returns null.
                            btnLicencia_Click();    
                        break;
                        case 1:                       
                            Loggers.add("Warning", "Usuario o contraseña inválida.");
                            FxDialogs.showWarning(
                                    "Advertencia", 
                                    null, 
                                    "Usuario o contraseña inválida.");
                            btnLicencia_Click();
                            break;
                        case 5:
                            // initialize() enables and resets the window for the current format;
                            // only after it does loadDataDriver() append the certificate sources.
                            initialize();
                            loadDataDriver();
                            Loggers.add("Login", "Se ingreso a Personal Signature");
                        break;
                    }
                } catch (Exception ex) {
                    // An exception from the login call is printed, written to both loggers and
                    // shown, and then the login dialog opens again.
                    ex.printStackTrace();
                    Logger.exception(ex);
                    Loggers.add("Exception", "Problemas al ingresar : " + ex.getMessage());
                    FxDialogs.showException("Exception", "Problemas al ingresar", null, ex);
                    btnLicencia_Click();
                }
            }
        }else{
            // The logged-in branch only displays the user e-mail, the license and its start and
            // end dates from Config; nothing is changed.
            FxDialogs.showInformation("Licencia", 
                    "Personal Signature®",
                    "Usuario : " + Config.user_email +
                    "\nLicencia : " + Config.license +
                    "\nFecha de Inicio : " + Config.license_date_start +
                    "\nFecha de vencimiento : " + Config.license_date_end);
        }
    }
    public void btnCertificados_Click(){
        try {
            if(Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if(desktop.isSupported(Desktop.Action.BROWSE)){
                        desktop.browse(new URI("https://www.northwind.example/Content_PE/FirmaDigital-PE"));
                    }
            }
        } catch (URISyntaxException | IOException e) {
            Logger.exception(e);
            FxDialogs.showException("Exception", "Certificados", null, e);
        }
    }
    public void btnSinPapel_Click(){
        try {
            if(Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if(desktop.isSupported(Desktop.Action.BROWSE)){
                        desktop.browse(new URI("https://www.adiospapel.org"));
                    }
            }
        } catch (URISyntaxException | IOException e) {
            Logger.exception(e);
            FxDialogs.showException("Exception", "Problemas sin papel", null, e);
        }
    }
    public void btnAyuda_Click(){
        try {
            if(Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if(desktop.isSupported(Desktop.Action.BROWSE)){
                    desktop.browse(new URI("https://customercenter.northwind.example/documentacion/x/A4Oe"));
                }
            }
        } catch (URISyntaxException | IOException e) {
            Logger.exception(e);
            FxDialogs.showException("Exception", "Problemas ayuda", null, e);
        }
    }
    
//    eventos panel izquierdo
    public void btnGeneral_Click(){
        PaneGeneral.setVisible(true);
        PaneInformacion.setVisible(false);
    }
    public void btnInformacion_Click(){
        PaneGeneral.setVisible(false);
        PaneInformacion.setVisible(true);
    }
    /**
     * Lets the user choose the output folder, starting in the saved one when it exists. The sign
     * tasks build output paths as this text plus the output file name, so the Config.DS appended
     * to the chosen path is what stands between the folder and the name.
     */
    public void btnGuardarDoc_Click(){
        DirectoryChooser directoryChooser = new DirectoryChooser();
        if (Config.strSavePathDocument != null) {
            File folder = new File(Config.strSavePathDocument);
            if (folder.exists()) {
                directoryChooser.setInitialDirectory((folder.getAbsoluteFile()));
            }
        }
        directoryChooser.setTitle("Selecciona la carpeta de destino");
        File selectedDirectory = directoryChooser.showDialog(appMain.stageMain);
        // Cancelling empties the field but keeps Config.strSavePathDocument. The PAdES branch of
        // btnFirmarTodo_Click then refuses to start until a folder is chosen again.
        if (selectedDirectory == null) {
            txtSaveDoc.setText("");
        } else {
            txtSaveDoc.setText(selectedDirectory.getAbsolutePath() + Config.DS);
            Config.strSavePathDocument = txtSaveDoc.getText();
        }
    }
    /**
     * Lets the user pick the rubric image for PAdES, starting in the folder of the previous image.
     * The file is resized through Utility.getImageResize, with 250 when Config.isTextVisible is
     * true and 200 otherwise, and the result is kept in Config.strImgRubric for the sign path.
     */
    public void btnSelecionarRubrica_Click(){
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter(
                "Image Files",
                "*.png",
                "*.jpg",
                "*.jpeg"));
        fileChooser.setTitle("Selecione rubrica a firmar");
        
        if(Config.strSelectRubric!=null){
            // The previous folder is the saved path with its file name removed, and String.replace
            // removes every occurrence of that name. For example, "/img/firma.png" with the name
            // "firma.png" gives "/img/".
            File file = new File(Config.strSelectRubric.replace(Utility
                    .getFileName(Config.strSelectRubric), ""));
            if(file.exists()){
                fileChooser.setInitialDirectory((file.getAbsoluteFile()));
            }
        }
        File sign_image = fileChooser.showOpenDialog(appMain.stageMain);
        if (sign_image != null) {
            txtSelecionarRubrica.setText(sign_image.getAbsolutePath());
            Config.strSelectRubric = sign_image.getAbsolutePath();
            
            if(Config.isTextVisible){
                Config.strImgRubric = Utility.getImageResize(sign_image.getAbsolutePath(), 250);
            }else{
                Config.strImgRubric = Utility.getImageResize(sign_image.getAbsolutePath(), 200);
            }
            
            // A null resize result is taken as an unusable image: the field and the saved path are
            // cleared and a warning is shown, so the sign path sees no rubric.
            if(Config.strImgRubric==null){
                txtSelecionarRubrica.setText(null);
                sign_image = null;
                Config.strSelectRubric=null;
                FxDialogs.showWarning(
                        "Advertencia", 
                        null, 
                        "La imagen selecionada no tiene un formato válido.");
            }
        } else {
            // Cancelling the chooser also sets the field to null, which the sign path reads as no
            // rubric, even if an image was set before.
            txtSelecionarRubrica.setText(null);
        }
    }

//    eventos panel derecho
    public void btnAbrirDocumentos_Click(){
        // Loads the chosen files as pending rows for signing, starting in the folder used last.
        // PAdES offers *.pdf and the other formats any file. A cancelled dialog leaves the current
        // list. A choice replaces the list, shows the Information pane, and sets openDocument
        // before controlDisable(false) so that the sign button is enabled.
        if(!btnOpenFiles.isDisable()){
            FileChooser fileChooser = new FileChooser();

            if(Config.strOpenDoc!=null){
                File folder = new File(Config.strOpenDoc);
                if(folder.exists()){
                    fileChooser.setInitialDirectory((folder.getAbsoluteFile()));
                }
            }

            switch (Config.strTypeSign){
                case "PAdES":
                    fileChooser.getExtensionFilters().addAll(
                            new FileChooser.ExtensionFilter(
                                    "Portable Document Format (PDF)",
                                    "*.pdf"));
                break;
                default :
                    fileChooser.getExtensionFilters().addAll(
                            new FileChooser.ExtensionFilter(
                                    "All Files",
                                    "*.*"));
            }

            fileChooser.setTitle("Abrir archivo para firma con " + Config.strTypeSign);
            List<File> files = fileChooser.showOpenMultipleDialog(appMain.stageMain);
            if (files != null) {
                tvwInformacion.getItems().clear();
                PaneGeneral.setVisible(false);
                PaneInformacion.setVisible(true);

                ObservableList<Record.Item> data = FXCollections.observableArrayList();
                for(File file: files) {
                    data.add(new Record.Item(
                        Utility.getFileName(file.getAbsolutePath()), 
                        "Pendiente", 
                        file.getAbsolutePath(),
                        null));
                    // Remembers the file's folder; for example, "/docs/acta.pdf" with the name
                    // "acta.pdf" gives "/docs/". After the loop it holds the folder of the last
                    // file.
                    Config.strOpenDoc = file.getAbsolutePath().replace(file.getName(),"");
                }
                tvwInformacion.setItems(data);
                tvwInformacion.getSelectionModel().select(0);
                openDocument = true;
                controlDisable(false);
            }
        }
    }
    /**
     * Loads the plain files directly inside a chosen folder as pending rows for signing.
     * Subfolders are filtered out and not read. The extension must be pdf for PAdES and xml for
     * XAdES, while CAdES takes any file. listFiles() returns null when the path cannot be listed,
     * and then nothing changes.
     */
    public void btnOpenFolder_Click(){
        if (!btnOpenFolder.isDisable()){
            DirectoryChooser directoryChooser = new DirectoryChooser();

            if(Config.strOpenDoc!=null){
                File folder = new File(Config.strOpenDoc);
                if(folder.exists()){
                    directoryChooser.setInitialDirectory((folder.getAbsoluteFile()));
                }
            }

            String EXT;
            switch (Config.strTypeSign){
                case "PAdES":
                    EXT = "pdf";
                break;
                case "CAdES":
                    EXT = "*";
                break;
                case "XAdES":
                    EXT = "xml";
                break;
                default :
                    EXT = "*";
            }

            directoryChooser.setTitle("Abrir archivo(s) para firma con " + Config.strTypeSign);
            File selectedDirectory = directoryChooser.showDialog(appMain.stageMain);
            if(selectedDirectory!=null){
                File [] listFiles = selectedDirectory.listFiles();
                if(listFiles != null){
                    tvwInformacion.getItems().clear();
                    PaneGeneral.setVisible(false);
                    PaneInformacion.setVisible(true);

                    ObservableList<Record.Item> data = FXCollections.observableArrayList();
                    Arrays.stream(listFiles)
                        .filter(file-> !file.isDirectory())
                        .filter(file-> {
                            // The extension is lowercased before comparing, so "Acta.PDF" passes
                            // for PAdES. A file without an extension yields an empty string and is
                            // dropped unless EXT is "*".
                            String extension = FilenameUtils.getExtension(file.getPath()).toLowerCase();
                            if(EXT.equals("*")){
                                return true;
                            }else{
                                return extension.equals(EXT);
                            }
                        })
                        .forEach(file -> {
                            data.add(new Record.Item(
                                Utility.getFileName(file.getAbsolutePath()), 
                                "Pendiente",
                                file.getAbsolutePath(),
                                null
                            ));
                            Config.strOpenDoc = file.getAbsolutePath()
                                    .replace(file.getName(),"");
                        });
                    tvwInformacion.setItems(data);
                    tvwInformacion.getSelectionModel().select(0);
                    openDocument = true;
                    controlDisable(false);
                }
            }
        }
    }
    /**
     * Checks the inputs, hands the settings for the current format to Certificate and Signature
     * through their static setters, and starts the matching Task on a new thread with the progress
     * indicator bound to it. The common check needs a non-empty password, a page text other than
     * "0", and one selected packaging choice. Each format adds its own checks and returns with a
     * warning when they fail.
     */
    public void btnFirmarTodo_Click() throws IOException{
        if(!btnFirmarTodo.isDisable()){
            // The shared error flag and message are reset so that a failure left by an earlier run
            // does not carry into this one.
            Signature.setErr(false);
            Signature.setMessage(null);
            // The page check compares text: "0" is rejected, while other texts, an empty one
            // included, pass this check.
            if(txtPwd.getText().equals("") || 
                    txtNroPagina.getText().equals("0") ||
                    (!optEnveloped.isSelected() && !optEnveloping.isSelected() && !optDetached.isSelected())) {
                FxDialogs.showWarning("Advertencia", null, "Asegurese de haber ingresado todos los datos correctos");
                return;
            }
            // The validation counter is reset here as well; signing does not update it.
            count_files_sin_validate = 0;
            PaneGeneral.setVisible(false);
            PaneInformacion.setVisible(true);
            
            // The driver library path is computed only for PKCS#11 sources. For the other sources
            // it stays null and Certificate.setDriver is not called.
            String pathDLL= null;
            switch(Config.strTypeSign){
                case "PAdES":
                    // PAdES needs an output folder and a loaded file list. If either is missing,
                    // the general pane is shown again.
                    if(txtSaveDoc.getText().equals("") || openDocument==false){
                        FxDialogs.showWarning(
                                "Advertencia", 
                                null, 
                                "Asegurese de haber ingresado todos los datos correctos");
                        PaneGeneral.setVisible(true);
                        PaneInformacion.setVisible(false);
                        return;
                    }
                    
                    // Pide ingresar motivo de firma en PAdES
                    String motivo=FxDialogs.showChoiceInput("Northwind® Signature", null, "Motivo : ", null);
                    // The signing-reason prompt comes after the basic checks. A null answer clears
                    // the reason on Signature and returns without starting a run.
                    if(motivo!=null){
                        Signature.setMotivo(motivo);
                    }else{Signature.setMotivo(null); return;}
                    
                    // Valida si existe la imagen si se a selecionado
                    if(txtSelecionarRubrica.getText()!=null){
                        if(!(new File(txtSelecionarRubrica.getText()).exists())){
                            FxDialogs.showWarning(
                                    "Advertencia", 
                                    null, 
                                    "Imagen de rubrica a usar no existe, verifique por favor!");
                            PaneGeneral.setVisible(true);
                            PaneInformacion.setVisible(false);
                            return;
                        }
                    }
                    
                    // Leyendo certificados
                    if(Certificate.getPkcs().equals(PKCS.PKCS11)){
                        pathDLL = Config.PATH_LIBRARY_INSTALL + 
                                Driver.getLibBin(Utility.getDriver(
                                        cmbDriver.getValue().toString()
                                ));
                        if(!(new File(pathDLL).exists())){
                            pathDLL = Config.PATH_LIBRARY_TEMP + 
                                    Driver.getLibBin(Utility.getDriver(
                                            cmbDriver.getValue().toString()
                                    ));
                        }
                        Certificate.setDriver(new File(pathDLL).toString());
                    }
                    // Certificate.set() is called after the driver path, the password and the PKCS
                    // type (set earlier by the driver handler) are on Certificate.
                    Certificate.setPwd(txtPwd.getText());
                    Certificate.set();
                    
                    // PAdES packaging comes from the enveloped radio's label whatever is selected,
                    // matching initialize(), which allows only that choice for PAdES.
                    Signature.setSignaturePackaging(
                            Utility.getSignaturePackaging(optEnveloped.getText()));
                    // The level follows the time-stamp combo, not a level combo: "Ninguno" gives
                    // PAdES B and any service gives PAdES T. The digest is fixed to SHA256.
                    if(cmbTimeStamp.getValue().toString().equals("Ninguno")){
                        Signature.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
                    }else{
                        Signature.setSignatureLevel(SignatureLevel.PAdES_BASELINE_T);
                    }
                    Signature.setDigestAlgorithm(DigestAlgorithm.SHA256);
                    Signature.setTimeStamping(
                            Utility.getTimeStamping(cmbTimeStamp.getValue().toString()));
                    
                    // Config.strImgRubric is cleared when the field is null, so an image resized
                    // earlier is not passed on after the rubric was removed.
                    if(txtSelecionarRubrica.getText()==null){Config.strImgRubric = null;}
                    Signature.setSelectRubric(Config.strImgRubric);
                    // The page number is passed as text. The stamp position is not set here; it is
                    // the one the last grid click put on PositionXY.
                    Signature.setPageNumber(txtNroPagina.getText());
                    Signature.setChekingEnd(chkRevicisionFinal.isSelected());
                    // The empty path settings are set the same way in all three formats; the task
                    // builds the output path for each file itself.
                    Signature.setSavePathDocument("");
                    Signature.setOpenDoc("");
                    Signature.setValidaDoc("");
                    Signature.setTypeSign(TypeSign.PAdES);
                    
                    // The indicator is moved to the new task: unbinding releases the previous
                    // run's task. The new binding starts at the task's initial progress of -1,
                    // which shows the indeterminate state.
                    Task taskPAdES = taskSignaturePAdES();
                    pind.progressProperty().unbind();
                    pind.progressProperty().bind(taskPAdES.progressProperty());
                    new Thread(taskPAdES).start();
                break;
                case "CAdES":
                    // CAdES needs a level, a digest and a loaded file list, but no output folder.
                    // With an empty save field, the output path is the bare file name.
                    if(cmbLevelCAdES.getValue().toString().equals("") || 
                            cmbAlgoritmoCAdES.getValue().toString().equals("") ||
                            openDocument==false){
                        FxDialogs.showWarning(
                                "Advertencia", 
                                null, 
                                "Asegurese de haber ingresado todos los datos correctos");
                        return;
                    }
                    
                    // Leyendo certificados
                    if(Certificate.getPkcs().equals(PKCS.PKCS11)){
                        pathDLL = Config.PATH_LIBRARY_INSTALL + 
                                Driver.getLibBin(Utility.getDriver(
                                        cmbDriver.getValue().toString()
                                ));
                        if(!(new File(pathDLL).exists())){
                            pathDLL = Config.PATH_LIBRARY_TEMP + 
                                    Driver.getLibBin(Utility.getDriver(
                                            cmbDriver.getValue().toString()
                                    ));
                        }
                        Certificate.setDriver(new File(pathDLL).toString());
                    }
                    Certificate.setPwd(txtPwd.getText());
                    Certificate.set();
                    
                    // Passes the enveloping label when enveloping is selected, and the detached
                    // label otherwise.
                    Signature.setSignaturePackaging(
                            Utility.getSignaturePackaging(
                                    optEnveloping.isSelected() ? 
                                            optEnveloping.getText() :
                                            optDetached.getText()));
                    if(cmbTimeStamp.getValue().toString().equals("Ninguno")){
                        Signature.setSignatureLevel(SignatureLevel.CAdES_BASELINE_B);
                    }else{
                        Signature.setSignatureLevel(SignatureLevel.CAdES_BASELINE_T);
                    }
                    // The digest is the combo's name, turned into a DigestAlgorithm by
                    // Utility.getDigestAlgorithm.
                    Signature.setDigestAlgorithm(
                            Utility.getDigestAlgorithm(
                                    cmbAlgoritmoCAdES.getValue().toString()));
                    Signature.setTimeStamping(
                            Utility.getTimeStamping(cmbTimeStamp.getValue().toString()));
                    
                    // Rubric, position and page are set empty and the final check turned off, so
                    // values left on the shared Signature by an earlier PAdES run do not carry
                    // over.
                    Signature.setSelectRubric("");
                    Signature.setSignaturePosition("");
                    Signature.setPageNumber("");
                    Signature.setChekingEnd(false);
                    Signature.setSavePathDocument("");
                    Signature.setOpenDoc("");
                    Signature.setValidaDoc("");
                    Signature.setTypeSign(TypeSign.CAdES);
                    
                    Task taskCAdES = taskSignatureCAdES();
                    pind.progressProperty().unbind();
                    pind.progressProperty().bind(taskCAdES.progressProperty());
                    new Thread(taskCAdES).start();
                break;
                case "XAdES":
                    if (cmbLevelXAdES.getValue().toString().equals("") || 
                            cmbAlgoritmoXAdES.getValue().toString().equals("") ||
                            openDocument==false){
                        FxDialogs.showWarning(
                                "Advertencia", 
                                null, 
                                "Asegurese de haber ingresado todos los datos correctos");
                        return;
                    }
                    
                    // Leyendo certificados
                    if(Certificate.getPkcs().equals(PKCS.PKCS11)){
                        pathDLL = Config.PATH_LIBRARY_INSTALL + 
                                Driver.getLibBin(Utility.getDriver(
                                        cmbDriver.getValue().toString()
                                ));
                        if(!(new File(pathDLL).exists())){
                            pathDLL = Config.PATH_LIBRARY_TEMP + 
                                    Driver.getLibBin(Utility.getDriver(
                                            cmbDriver.getValue().toString()
                                    ));
                        }
                        Certificate.setDriver(new File(pathDLL).toString());
                    }
                    Certificate.setPwd(txtPwd.getText());
                    Certificate.set();
                    
                    // Packaging is the first selected of enveloped, enveloping and detached, with
                    // detached as the fallback when neither of the first two is selected.
                    Signature.setSignaturePackaging(
                            Utility.getSignaturePackaging(
                                    optEnveloped.isSelected() ? optEnveloped.getText() :
                                    optEnveloping.isSelected() ? optEnveloping.getText() :
                                    optDetached.getText()));
                    if(cmbTimeStamp.getValue().toString().equals("Ninguno")){
                        Signature.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
                    }else{
                        Signature.setSignatureLevel(SignatureLevel.XAdES_BASELINE_T);
                    }
                    Signature.setDigestAlgorithm(
                            Utility.getDigestAlgorithm(
                                    cmbAlgoritmoXAdES.getValue().toString()));
                    Signature.setTimeStamping(
                            Utility.getTimeStamping(cmbTimeStamp.getValue().toString()));
                    
                    Signature.setSelectRubric("");
                    Signature.setSignaturePosition("");
                    Signature.setPageNumber("");
                    Signature.setChekingEnd(false);
                    Signature.setSavePathDocument("");
                    Signature.setOpenDoc("");
                    Signature.setValidaDoc("");
                    Signature.setTypeSign(TypeSign.XAdES);
                    
                    Task taskXAdES = taskSignatureXAdES();
                    pind.progressProperty().unbind();
                    pind.progressProperty().bind(taskXAdES.progressProperty());
                    new Thread(taskXAdES).start();
                break;
                default:
                    Logger.error("Sin formato para firmar");
                    Loggers.add("Warning", "Sin formato para firmar");
                    FxDialogs.showWarning("Advertencia", null, "Sin formato para firmar");
                break;
            }
            // Disables the controls once a task has been started. call() repeats this through
            // Platform.runLater, and the task's succeeded, cancelled and failed handlers enable
            // them again.
            controlDisable(true);
        }
    }
    /**
     * Validates signed files of the current format. It asks whether to pick single files or a
     * whole folder, fills the table with pending rows and starts taskValidation() with the
     * indicator bound to it. The table is cleared and the Information pane shown before the
     * question, so a dismissed question leaves an empty list.
     */
    public void btnValidarDocumentos_Click(){
        if(!btnValidarDocumentos.isDisable()){
            Signature.setErr(false);
            count_files_sin_validate = 0;
            hayfiles_validate = false;
            tvwInformacion.getItems().clear();
            PaneGeneral.setVisible(false);
            PaneInformacion.setVisible(true);
            
            String op = FxDialogs.showConfirmCustom(
                    "Validar",
                    "Indique en que modo desea seleccionar.",
                    "Al selecionar: \n\n"
                    + "  - Individual, se podrá seleccionar archivos unitariamente; \n"
                    + "  - Lote, se podra selecionar carpetas completas.\n\n");
            // The switch handles the results "file" and "folder". Null skips the switch, and any
            // other value clears hayfiles_validate without starting a task.
            if(op!=null){
                switch (op) {
                    case "file":
                        FileChooser fileChooser = new FileChooser();

                        if(Config.strValidaDoc!=null){
                            File folder = new File(Config.strValidaDoc);
                            if(folder.exists()){
                                fileChooser.setInitialDirectory((folder.getAbsoluteFile()));
                            }
                        }

                        // The chooser filter lists the signed-file extensions expected for each
                        // format: PDF for PAdES, a set of PKCS extensions for CAdES, and XML for
                        // XAdES.
                        switch (Config.strTypeSign){
                            case "PAdES":
                                fileChooser.getExtensionFilters().addAll(
                                        new FileChooser.ExtensionFilter(
                                                "Portable Document Format (PDF)",
                                                "*.pdf"));
                            break;
                            case "CAdES":
                                fileChooser.getExtensionFilters().addAll(
                                        new FileChooser.ExtensionFilter("Firma PKCS",
                                                "*.p7",
                                                "*.p7b",
                                                "*.p7m",
                                                "*.p7s",
                                                "*.pkcs7",
                                                "*.pkcs12",
                                                "*.csing"
                                            ));
                            break;
                            case "XAdES":
                                fileChooser.getExtensionFilters().addAll(
                                        new FileChooser.ExtensionFilter(" eXtensible Markup Language",
                                                "*.xml"
                                            ));
                            break;
                            default :
                                fileChooser.getExtensionFilters().addAll(
                                        new FileChooser.ExtensionFilter(
                                                "All Files",
                                                "*.*"));
                        }

                        fileChooser.setTitle("Abrir archivo(s) para validar en " + Config.strTypeSign);
                        List<File> files = fileChooser.showOpenMultipleDialog(appMain.stageMain);
                        // A cancelled chooser returns null, which starts no task and leaves the
                        // emptied list.
                        if (files != null) {

                            ObservableList<Record.Item> data = FXCollections.observableArrayList();
                            // Each chosen file becomes a pending row. The last file's folder is
                            // kept in Config.strValidaDoc for the next chooser, and
                            // hayfiles_validate turns true.
                            files.forEach(file ->{
                                data.add(new Record.Item(
                                    Utility.getFileName(file.getAbsolutePath()), 
                                    "Pendiente", 
                                    file.getAbsolutePath(),
                                    null
                                ));
                                Config.strValidaDoc = file.getAbsolutePath().replace(file.getName(),"");
                                hayfiles_validate=true;
                            });
                            tvwInformacion.setItems(data);
                            tvwInformacion.getSelectionModel().select(0);
                        
                            Task task = taskValidation();
                            pind.progressProperty().unbind();
                            pind.progressProperty().bind(task.progressProperty());
                            new Thread(task).start();
                        }
                        break;
                    case "folder":
                        DirectoryChooser directoryChooser = new DirectoryChooser();

                        // Folder mode starts in Config.strOpenDoc, the folder last used for
                        // signing, rather than the validation folder that file mode uses.
                        if(Config.strOpenDoc!=null){
                            File folder = new File(Config.strOpenDoc);
                            if(folder.exists()){
                                directoryChooser.setInitialDirectory((folder.getAbsoluteFile()));
                            }
                        }

                        // Folder mode is narrower than the chooser filter above: for CAdES only
                        // the p7s extension is accepted, compared in lower case, and subfolders
                        // are not read.
                        String EXT;
                        switch (Config.strTypeSign){
                            case "PAdES":
                                EXT = "pdf";
                            break;
                            case "CAdES":
                                EXT = "p7s";
                            break;
                            case "XAdES":
                                EXT = "xml";
                            break;
                            default :
                                EXT = "*";
                        }

                        directoryChooser.setTitle("Abrir archivo(s) para firma con " + Config.strTypeSign);
                        File selectedDirectory = directoryChooser.showDialog(appMain.stageMain);
                        if(selectedDirectory!=null){
                            File [] listFiles = selectedDirectory.listFiles();
                            if(listFiles != null){

                                ObservableList<Record.Item> data = FXCollections.observableArrayList();
                                Arrays.stream(listFiles)
                                    .filter(file-> !file.isDirectory())
                                    .filter(file->{
                                        // A folder with no matching file leaves hayfiles_validate
                                        // false. The task started below then cancels itself and
                                        // reports that there are no files to validate.
                                        String extension = FilenameUtils.getExtension(file.getPath()).toLowerCase();
                                        return extension.equals(EXT);
                                    })
                                    .forEach(file -> {
                                        data.add(new Record.Item(
                                            Utility.getFileName(file.getAbsolutePath()), 
                                            "Pendiente", 
                                            file.getAbsolutePath(),
                                            null
                                        ));
                                        Config.strValidaDoc = file.getAbsolutePath()
                                                .replace(file.getName(),"");
                                        hayfiles_validate=true;
                                    });
                                tvwInformacion.setItems(data);
                                tvwInformacion.getSelectionModel().select(0);
                            
                                Task task = taskValidation();
                                pind.progressProperty().unbind();
                                pind.progressProperty().bind(task.progressProperty());
                                new Thread(task).start();
                            }
                        }
                        break;
                    default:
                        hayfiles_validate=false;
                        break;
                }
            }
        }
    }
    /**
     * Sets all 48 cells back to white, so that after a position click only the clicked cell shows
     * the stamp.
     */
    public void clearPosition(){
        pos_01.setFill(Color.WHITE); pos_02.setFill(Color.WHITE);
        pos_03.setFill(Color.WHITE); pos_04.setFill(Color.WHITE);
        pos_05.setFill(Color.WHITE); pos_06.setFill(Color.WHITE);
        pos_07.setFill(Color.WHITE); pos_08.setFill(Color.WHITE);
        pos_09.setFill(Color.WHITE); pos_10.setFill(Color.WHITE);
        pos_11.setFill(Color.WHITE); pos_12.setFill(Color.WHITE);
        pos_13.setFill(Color.WHITE); pos_14.setFill(Color.WHITE);
        pos_15.setFill(Color.WHITE); pos_16.setFill(Color.WHITE);
        pos_17.setFill(Color.WHITE); pos_18.setFill(Color.WHITE);
        pos_19.setFill(Color.WHITE); pos_20.setFill(Color.WHITE);
        pos_21.setFill(Color.WHITE); pos_22.setFill(Color.WHITE);
        pos_23.setFill(Color.WHITE); pos_24.setFill(Color.WHITE);
        pos_25.setFill(Color.WHITE); pos_26.setFill(Color.WHITE);
        pos_27.setFill(Color.WHITE); pos_28.setFill(Color.WHITE);
        pos_29.setFill(Color.WHITE); pos_30.setFill(Color.WHITE);
        pos_31.setFill(Color.WHITE); pos_32.setFill(Color.WHITE);
        pos_33.setFill(Color.WHITE); pos_34.setFill(Color.WHITE);
        pos_35.setFill(Color.WHITE); pos_36.setFill(Color.WHITE);
        pos_37.setFill(Color.WHITE); pos_38.setFill(Color.WHITE);
        pos_39.setFill(Color.WHITE); pos_40.setFill(Color.WHITE);
        pos_41.setFill(Color.WHITE); pos_42.setFill(Color.WHITE);
        pos_43.setFill(Color.WHITE); pos_44.setFill(Color.WHITE);
        pos_45.setFill(Color.WHITE); pos_46.setFill(Color.WHITE);
        pos_47.setFill(Color.WHITE); pos_48.setFill(Color.WHITE);
    }
    /**
     * Each position handler clears the grid, stores its cell's X and Y on PositionXY, and fills
     * the cell with the stamp image. Across a row, X steps through 10, 42, 75, 105, 137 and 168;
     * down the rows, Y steps through 10, 44, 79, 114, 148, 182, 217 and 253. For example, pos_14
     * is row 2, column 1 counted from 0, giving X 42 and Y 79.
     */
    public void pos_01_MouseClick(){
        clearPosition();PositionXY.setX(10.0f);PositionXY.setY(10.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_01.setFill(new ImagePattern(img));
    }
    public void pos_02_MouseClick(){
        clearPosition();PositionXY.setX(42.0f);PositionXY.setY(10.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_02.setFill(new ImagePattern(img));
    }
    public void pos_03_MouseClick(){
        clearPosition();PositionXY.setX(75.0f);PositionXY.setY(10.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_03.setFill(new ImagePattern(img));
    }
    public void pos_04_MouseClick(){
        clearPosition();PositionXY.setX(105.0f);PositionXY.setY(10.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_04.setFill(new ImagePattern(img));
    }
    public void pos_05_MouseClick(){
        clearPosition();PositionXY.setX(137.0f);PositionXY.setY(10.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_05.setFill(new ImagePattern(img));
    }
    public void pos_06_MouseClick(){
        clearPosition();PositionXY.setX(168.0f);PositionXY.setY(10.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_06.setFill(new ImagePattern(img));
    }
    /**
     * Second row: Y 44 with the same X steps as the first row.
     */
    public void pos_07_MouseClick(){
        clearPosition();PositionXY.setX(10.0f);PositionXY.setY(44.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_07.setFill(new ImagePattern(img));
    }
    public void pos_08_MouseClick(){
        clearPosition();PositionXY.setX(42.0f);PositionXY.setY(44.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_08.setFill(new ImagePattern(img));
    }
    public void pos_09_MouseClick(){
        clearPosition();PositionXY.setX(75.0f);PositionXY.setY(44.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_09.setFill(new ImagePattern(img));
    }
    public void pos_10_MouseClick(){
        clearPosition();PositionXY.setX(105.0f);PositionXY.setY(44.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_10.setFill(new ImagePattern(img));
    }
    public void pos_11_MouseClick(){
        clearPosition();PositionXY.setX(137.0f);PositionXY.setY(44.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_11.setFill(new ImagePattern(img));
    }
    public void pos_12_MouseClick(){
        clearPosition();PositionXY.setX(168.0f);PositionXY.setY(44.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_12.setFill(new ImagePattern(img));
    }
    /**
     * Third row, Y 79.
     */
    public void pos_13_MouseClick(){
        clearPosition();PositionXY.setX(10.0f);PositionXY.setY(79.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_13.setFill(new ImagePattern(img));
    }
    public void pos_14_MouseClick(){
        clearPosition();PositionXY.setX(42.0f);PositionXY.setY(79.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_14.setFill(new ImagePattern(img));
    }
    public void pos_15_MouseClick(){
        clearPosition();PositionXY.setX(75.0f);PositionXY.setY(79.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_15.setFill(new ImagePattern(img));
    }
    public void pos_16_MouseClick(){
        clearPosition();PositionXY.setX(105.0f);PositionXY.setY(79.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_16.setFill(new ImagePattern(img));
    }
    public void pos_17_MouseClick(){
        clearPosition();PositionXY.setX(137.0f);PositionXY.setY(79.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_17.setFill(new ImagePattern(img));
    }
    public void pos_18_MouseClick(){
        clearPosition();PositionXY.setX(168.0f);PositionXY.setY(79.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_18.setFill(new ImagePattern(img));
    }
    /**
     * Fourth row, Y 114.
     */
    public void pos_19_MouseClick(){
        clearPosition();PositionXY.setX(10.0f);PositionXY.setY(114.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_19.setFill(new ImagePattern(img));
    }
    public void pos_20_MouseClick(){
        clearPosition();PositionXY.setX(42.0f);PositionXY.setY(114.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_20.setFill(new ImagePattern(img));
    }
    public void pos_21_MouseClick(){
        clearPosition();PositionXY.setX(75.0f);PositionXY.setY(114.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_21.setFill(new ImagePattern(img));
    }
    public void pos_22_MouseClick(){
        clearPosition();PositionXY.setX(105.0f);PositionXY.setY(114.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_22.setFill(new ImagePattern(img));
    }
    public void pos_23_MouseClick(){
        clearPosition();PositionXY.setX(137.0f);PositionXY.setY(114.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_23.setFill(new ImagePattern(img));
    }
    public void pos_24_MouseClick(){
        clearPosition();PositionXY.setX(168.0f);PositionXY.setY(114.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_24.setFill(new ImagePattern(img));
    }
    /**
     * Fifth row, Y 148.
     */
    public void pos_25_MouseClick(){
        clearPosition();PositionXY.setX(10.0f);PositionXY.setY(148.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_25.setFill(new ImagePattern(img));
    }
    public void pos_26_MouseClick(){
        clearPosition();PositionXY.setX(42.0f);PositionXY.setY(148.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_26.setFill(new ImagePattern(img));
    }
    public void pos_27_MouseClick(){
        clearPosition();PositionXY.setX(75.0f);PositionXY.setY(148.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_27.setFill(new ImagePattern(img));
    }
    public void pos_28_MouseClick(){
        clearPosition();PositionXY.setX(105.0f);PositionXY.setY(148.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_28.setFill(new ImagePattern(img));
    }
    public void pos_29_MouseClick(){
        clearPosition();PositionXY.setX(137.0f);PositionXY.setY(148.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_29.setFill(new ImagePattern(img));
    }
    public void pos_30_MouseClick(){
        clearPosition();PositionXY.setX(168.0f);PositionXY.setY(148.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_30.setFill(new ImagePattern(img));
    }
    /**
     * Sixth row, Y 182.
     */
    public void pos_31_MouseClick(){
        clearPosition();PositionXY.setX(10.0f);PositionXY.setY(182.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_31.setFill(new ImagePattern(img));
    }
    public void pos_32_MouseClick(){
        clearPosition();PositionXY.setX(42.0f);PositionXY.setY(182.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_32.setFill(new ImagePattern(img));
    }
    public void pos_33_MouseClick(){
        clearPosition();PositionXY.setX(75.0f);PositionXY.setY(182.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_33.setFill(new ImagePattern(img));
    }
    public void pos_34_MouseClick(){
        clearPosition();PositionXY.setX(105.0f);PositionXY.setY(182.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_34.setFill(new ImagePattern(img));
    }
    public void pos_35_MouseClick(){
        clearPosition();PositionXY.setX(137.0f);PositionXY.setY(182.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_35.setFill(new ImagePattern(img));
    }
    public void pos_36_MouseClick(){
        clearPosition();PositionXY.setX(168.0f);PositionXY.setY(182.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_36.setFill(new ImagePattern(img));
    }
    /**
     * Seventh row, Y 217.
     */
    public void pos_37_MouseClick(){
        clearPosition();PositionXY.setX(10.0f);PositionXY.setY(217.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_37.setFill(new ImagePattern(img));
    }
    public void pos_38_MouseClick(){
        clearPosition();PositionXY.setX(42.0f);PositionXY.setY(217.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_38.setFill(new ImagePattern(img));
    }
    public void pos_39_MouseClick(){
        clearPosition();PositionXY.setX(75.0f);PositionXY.setY(217.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_39.setFill(new ImagePattern(img));
    }
    public void pos_40_MouseClick(){
        clearPosition();PositionXY.setX(105.0f);PositionXY.setY(217.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_40.setFill(new ImagePattern(img));
    }
    public void pos_41_MouseClick(){
        clearPosition();PositionXY.setX(137.0f);PositionXY.setY(217.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_41.setFill(new ImagePattern(img));
    }
    public void pos_42_MouseClick(){
        clearPosition();PositionXY.setX(168.0f);PositionXY.setY(217.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_42.setFill(new ImagePattern(img));
    }
    /**
     * Last row, Y 253; pos_48 at its end is the bottom-right cell, X 168.
     */
    public void pos_43_MouseClick(){
        clearPosition();PositionXY.setX(10.0f);PositionXY.setY(253.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_43.setFill(new ImagePattern(img));
    }
    public void pos_44_MouseClick(){
        clearPosition();PositionXY.setX(42.0f);PositionXY.setY(253.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_44.setFill(new ImagePattern(img));
    }
    public void pos_45_MouseClick(){
        clearPosition();PositionXY.setX(75.0f);PositionXY.setY(253.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_45.setFill(new ImagePattern(img));
    }
    public void pos_46_MouseClick(){
        clearPosition();PositionXY.setX(105.0f);PositionXY.setY(253.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_46.setFill(new ImagePattern(img));
    }
    public void pos_47_MouseClick(){
        clearPosition();PositionXY.setX(137.0f);PositionXY.setY(253.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_47.setFill(new ImagePattern(img));
    }
    public void pos_48_MouseClick(){
        clearPosition();PositionXY.setX(168.0f);PositionXY.setY(253.0f);
        Image img= new Image(getClass().getResourceAsStream(sello));
        pos_48.setFill(new ImagePattern(img));
    }
    /**
     * A format switch stores the new type in Config.strTypeSign and reruns initialize(), which
     * also clears the loaded file list. Nothing happens while controlDisable(true) has the icon
     * disabled.
     */
    public void btnPAdES_Click(){
        if(!btnPAdES.isDisable()){
            Config.strTypeSign=TypeSign.PAdES.toString();
            initialize();
        }
    }
    public void btnCAdES_Click(){
        if(!btnCAdES.isDisable()){
            Config.strTypeSign=TypeSign.CAdES.toString();
            initialize();
        }
    }
    public void btnXAdES_Click(){
        if(!btnXAdES.isDisable()){
            Config.strTypeSign=TypeSign.XAdES.toString();
            initialize();
        }
    }
     
    /**
     * Builds the PAdES signing job over the table rows. call() signs each row's file into the save
     * folder as the base name plus "_firmado.pdf", sets the row status from the shared Signature
     * error flag, and advances progress by one row. The completion handlers run on the JavaFX
     * thread, show Signature's message and enable the controls again.
     */
    private Task taskSignaturePAdES(){
        return new Task(){
            @Override 
            protected Object call() throws Exception {
                // This job runs on a worker thread, so it changes the controls through the JavaFX
                // thread.
                Platform.runLater(() -> {controlDisable(true); loadingVisible(true);});
                int i=0;

                // During the loop, controlDisable(true) keeps the open and format buttons
                // disabled, and those are the handlers that would replace this list.
                for (Record.Item i_files : tvwInformacion.getItems()) {
                    String documentToSign = i_files.getPathfile();
                    // Only the last extension is replaced, whatever its case; "reporte.PDF" gives "reporte_firmado.pdf".
                    String dssDocument=txtSaveDoc.getText() + 
                            FilenameUtils.removeExtension(i_files.getNamefile()) + "_firmado.pdf";
                    
                    // Signature.PAdES uses the settings placed on Signature and PositionXY before
                    // the task started. The row status then follows the shared error flag as it
                    // stands after this call.
                    Signature.PAdES(documentToSign, dssDocument);

                    if(!Signature.getErr()){
                        i_files.setStatusfile("Firmado");
                        i_files.setSignerfile(null);
                    }else{
                        i_files.setStatusfile("Error");
                        i_files.setSignerfile(null);
                    }
                    // The status is written on the worker thread, and the refresh is posted to the
                    // JavaFX thread so the table redraws the row.
                    Platform.runLater(tvwInformacion::refresh);
                    Thread.sleep(10);
                    // Progress is rows done over the total: with 4 rows it goes 0.25, 0.5, 0.75,
                    // 1.0, and at 1.0 the listener set up in initialize(URL, ResourceBundle) shows
                    // the final label.
                    updateProgress(i + 1, tvwInformacion.getItems().size());
                    i++;
                }
                // Keeps the finished indicator on screen for half a second before call() returns
                // and succeeded() hides it.
                Thread.sleep(500);
                return true ;
            }
            // succeeded() means call() returned, not that each file was signed. The shared error
            // flag decides between the information dialog and the warning, and between the two log
            // entries.
            @Override protected void succeeded() {
                super.succeeded();
                if (!Signature.getErr()){
                    FxDialogs.showInformation("Listo!", null, Signature.getMessage());
                    Loggers.add("Signature", "Se firmo " + 
                            tvwInformacion.getItems().size() + " documentos en " + 
                            Config.strTypeSign);
                }else{
                    FxDialogs.showWarning("Aviso!", null, Signature.getMessage());
                    Loggers.add("Err", Signature.getMessage());
                }
                // openDocument goes false before controlDisable(false), which then leaves the sign
                // button disabled until a new list is loaded.
                openDocument = false;
                loadingVisible(false);
                controlDisable(false);
            }
            // On cancellation the task message is set and shown, the cancel is logged, and the
            // window returns to the no-list state as after a success.
            @Override protected void cancelled() {
                super.cancelled();
                updateMessage("La firma fue cancelada");
                FxDialogs.showWarning("Cancelado!", null, getMessage());
                Loggers.add("Cancel", "La firma fue cancelada");
                openDocument = false;
                loadingVisible(false);
                controlDisable(false);
            }
            // failed() runs when call() throws, for example from Signature.PAdES or an interrupted
            // sleep. The message comes from Signature, and openDocument is set true so the sign
            // button is enabled again for a retry over the same rows.
            @Override protected void failed() {
                super.failed();
                updateMessage(Signature.getMessage());
                Logger.error(Signature.getMessage());
                FxDialogs.showError("Ha fallado!", null, getMessage());
                Loggers.add("Fail", Signature.getMessage());
                openDocument = true;
                loadingVisible(false);
                controlDisable(false);
            }
        };
    }
    /**
     * Builds the CAdES signing job. It follows the PAdES job, but writes .p7s files and does not
     * touch the signer column.
     */
    private Task taskSignatureCAdES(){
        return new Task(){
            @Override 
            protected Object call() throws Exception {
                Platform.runLater(() -> {controlDisable(true); loadingVisible(true);});
                int i=0;

                for (Record.Item i_files : tvwInformacion.getItems()) {
                    String documentToSign = i_files.getPathfile();
                    // The output name is the base name without its last extension, then "_", then
                    // the value Utility.getFileExtension returns, then "_firmado.p7s". For
                    // example, "foto.png" with a returned "png" gives "foto_png_firmado.p7s" in
                    // the save folder.
                    String ext= Utility.getFileExtension(i_files.getNamefile());
                    String dssDocument= txtSaveDoc.getText() + 
                            FilenameUtils.removeExtension(i_files.getNamefile()) + "_" + ext + "_firmado.p7s";
                    
                    Signature.CAdES(documentToSign, dssDocument);

                    if(!Signature.getErr()){
                        i_files.setStatusfile("Firmado");
                    }else{
                        i_files.setStatusfile("Error");
                    }
                    Platform.runLater(tvwInformacion::refresh);
                    Thread.sleep(10);
                    updateProgress(i + 1, tvwInformacion.getItems().size());
                    i++;
                }
                Thread.sleep(500);
                return true ;
            }
            @Override
            protected void succeeded() {
                super.succeeded();
                if (!Signature.getErr()){
                    FxDialogs.showInformation("Listo!", null, Signature.getMessage());
                    Loggers.add("Signature", "Se firmo " + 
                            tvwInformacion.getItems().size() + " documentos en " + 
                            Config.strTypeSign);
                }else{
                    FxDialogs.showWarning("Aviso!", null, Signature.getMessage());
                    Loggers.add("Err", Signature.getMessage());
                }
                openDocument = false;
                loadingVisible(false);
                controlDisable(false);
            }
            @Override protected void cancelled() {
                super.cancelled();
                updateMessage("La firma fue cancelada");
                FxDialogs.showWarning("Cancelado!", null, getMessage());
                Loggers.add("Cancel", getMessage());
                openDocument = false;
                loadingVisible(false);
                controlDisable(false);
            }
            // Unlike the PAdES job, the failure dialog shows a fixed text, while the log still
            // records Signature's message.
            @Override protected void failed() {
                super.failed();
                updateMessage("Error en firmar los documentos");
                FxDialogs.showError("Ha fallado!", null, getMessage());
                Loggers.add("Fail", Signature.getMessage());
                openDocument = true;
                loadingVisible(false);
                controlDisable(false);
            }
        };
    }
    /**
     * Builds the XAdES signing job with the same flow as the CAdES job. Outputs are named base
     * name, "_", the extension value, then "_firmado.xml"; for example, "pedido.xml" with a
     * returned "xml" gives "pedido_xml_firmado.xml".
     */
    private Task taskSignatureXAdES(){
        return new Task(){
            @Override 
            protected Object call() throws Exception {
                Platform.runLater(() -> {controlDisable(true); loadingVisible(true);});
                int i=0;

                for (Record.Item i_files : tvwInformacion.getItems()) {
                    String documentToSign = i_files.getPathfile();
                    String ext= Utility.getFileExtension(i_files.getNamefile());
                    String dssDocument=txtSaveDoc.getText() + 
                            FilenameUtils.removeExtension(i_files.getNamefile()) + "_" + ext + "_firmado.xml";
                    
                    Signature.XAdES(documentToSign, dssDocument);

                    if(!Signature.getErr()){
                        i_files.setStatusfile("Firmado");
                    }else{
                        i_files.setStatusfile("Error");
                    }
                    Platform.runLater(tvwInformacion::refresh);
                    Thread.sleep(10);
                    updateProgress(i + 1, tvwInformacion.getItems().size());
                    i++;
                }
                Thread.sleep(500);
                return true ;
            }
            @Override protected void succeeded() {
                super.succeeded();
                if (!Signature.getErr()){
                    FxDialogs.showInformation("Listo!", null, Signature.getMessage());
                    Loggers.add("Signature", "Se firmo " + 
                            tvwInformacion.getItems().size() + " documentos en " + 
                            Config.strTypeSign);
                }else{
                    FxDialogs.showWarning("Aviso!", null, Signature.getMessage());
                    Loggers.add("Err", Signature.getMessage());
                }
                openDocument = false;
                loadingVisible(false);
                controlDisable(false);
            }
            @Override protected void cancelled() {
                super.cancelled();
                updateMessage("La firma fue cancelada");
                FxDialogs.showWarning("Cancelado!", null, getMessage());
                Loggers.add("Cancel", "La firma fue cancelada");
                openDocument = false;
                loadingVisible(false);
                controlDisable(false);
            }
            @Override protected void failed() {
                super.failed();
                updateMessage("Error en firmar los documentos");
                FxDialogs.showError("Ha fallado!", null, getMessage());
                Loggers.add("Fail", Signature.getMessage());
                openDocument = true;
                loadingVisible(false);
                controlDisable(false);
            }
        };
    }
    /**
     * Builds the validation job. call() passes each row's path to Signature.Validation. A true
     * result marks the row with the current format name and the signer from Signature.getSigner();
     * a false result is counted and marked "Sin firmar". succeeded() then picks a message from
     * that count and logs a summary.
     */
    private Task taskValidation(){
        return new Task(){
            @Override 
            protected Object call() throws Exception {
                Platform.runLater(() -> {
                    PaneGeneral.setVisible(false);
                    PaneInformacion.setVisible(true);
                    controlDisable(true);
                    loadingVisible(true);
                });
                int i=0;
                // hayfiles_validate is read here on the worker thread, after
                // btnValidarDocumentos_Click set it on the JavaFX thread before starting the task.
                if(hayfiles_validate){
                    for (Record.Item i_files : tvwInformacion.getItems()) {
                        String documentToValidate = i_files.getPathfile();
                        if (Signature.Validation(documentToValidate)) {
                            // For a file that passed, the status cell shows the format name, for
                            // example "XAdES".
                            i_files.setStatusfile(Config.strTypeSign);
                            i_files.setSignerfile(Signature.getSigner());
                        }else{
                            // The counter is a field: it is incremented here on the worker thread
                            // and read later by succeeded() on the JavaFX thread.
                            count_files_sin_validate+=1;
                            i_files.setStatusfile("Sin firmar");
                            i_files.setSignerfile(null);
                        }
                        Platform.runLater(tvwInformacion::refresh);
                        Thread.sleep(10);
                        updateProgress(i + 1, tvwInformacion.getItems().size());
                        Platform.runLater(tvwInformacion::refresh);
                        i++;
                    }
                }else{
                    // With no files selected, the job cancels itself: cancelled() runs on the
                    // JavaFX thread and succeeded() does not run.
                    cancel();
                }
                return true ;
            }
            @Override protected void succeeded() {
                super.succeeded();
                // Message choice for n rows and k failed files: k = 0 gives the success message, 0
                // < k < n the mixed warning, and k = n the none-signed warning. For example, 5
                // rows with 2 failures give "Hay documentos sin firmar".
                if (count_files_sin_validate==0 && hayfiles_validate) {
                    updateMessage("Los documentos se validaron correctamente");
                    FxDialogs.showInformation("Listo!", null, getMessage());
                }else if (count_files_sin_validate < tvwInformacion.getItems().size()) {
                    updateMessage("Hay documentos sin firmar");
                    FxDialogs.showWarning("Advertencia!", null, getMessage());
                }else if (count_files_sin_validate == tvwInformacion.getItems().size()) {
                    updateMessage("Ningun documento esta firmado");
                    FxDialogs.showWarning("Advertencia!", null, getMessage());
                }else {
                    updateMessage("No hay documentos a validad en el formato " + Config.strTypeSign);
                    FxDialogs.showWarning("Advertencia!", null, getMessage());
                }
                
                if(Signature.getErr()){
                    Loggers.add("Err", "Validate : " + Signature.getMessage());
                }else{
                    // Summary log line; for example, 5 rows with 2 failures give "Validate 5 / [-
                    // 2 | + 3]". When the shared error flag is set, Signature's message is logged
                    // instead.
                    Loggers.add("Validate", "Validate " + tvwInformacion.getItems().size() + 
                            " / [- " + count_files_sin_validate + " | + " + 
                                    (tvwInformacion.getItems().size() - count_files_sin_validate) + "]");
                }

                openDocument = false;
                loadingVisible(false);
                controlDisable(false);
            }
            @Override protected void cancelled() {
                super.cancelled();
                // hayfiles_validate tells the self-cancel for an empty list apart from any other
                // cancellation.
                if(!hayfiles_validate){updateMessage("No hay archivos a validar");}else{updateMessage("La validación fue cancelada");}
                FxDialogs.showWarning("Cancelado!", null, getMessage());
                Loggers.add("Cancel", getMessage());
                openDocument = false;
                loadingVisible(false);
                controlDisable(false);
            }
            @Override protected void failed() {
                super.failed();
                // failed() picks its message from the shared error flag and hayfiles_validate. The
                // table is cleared in each branch's aftermath, so no rows of the failed run
                // remain.
                if(Signature.getErr()&&!hayfiles_validate){
                    updateMessage("No hay archivos a validar");
                    FxDialogs.showError("Advertencia!", null, getMessage());
                }else if (Signature.getErr()) {
                    updateMessage("Ha fallado en la validación de los documentos");
                    FxDialogs.showError("Ha fallado!", null, getMessage());
                    Loggers.add("Fail", Signature.getMessage());
                }else{
                    FxDialogs.showError("Err", null, Signature.getMessage());
                    Loggers.add("Err", Signature.getMessage());
                }
                tvwInformacion.getItems().clear();
                openDocument = false;
                loadingVisible(false);
                controlDisable(false);
            }
        };
    }
    
    /**
     * Enables or disables the navigation, panes, table and action buttons together, and swaps each
     * icon to its disabled or normal image. The format icons follow Config.strTypeSign, so the
     * current format keeps its selected look. When enabling, the sign button is turned back off
     * unless openDocument is true, so callers set openDocument before calling this with false.
     */
    private void controlDisable(Boolean status){
        btnGeneral.setDisable(status);
        btnInformacion.setDisable(status);
        PaneGeneral.setDisable(status);
        PaneInformacion.setDisable(status);
        PaneContainer.setDisable(status);
        tvwInformacion.setDisable(status);
        btnOpenFiles.setDisable(status);
        btnOpenFolder.setDisable(status);
        btnFirmarTodo.setDisable(status);
        btnValidarDocumentos.setDisable(status);
        btnPAdES.setDisable(status);
        btnCAdES.setDisable(status);
        btnXAdES.setDisable(status);
        
        if (status){
            btnGeneral.setImage(new Image(getClass().getResourceAsStream("/images/config-general-disable.jpg")));
            btnInformacion.setImage(new Image(getClass().getResourceAsStream("/images/config-info-disable.jpg")));
            btnOpenFiles.setImage(new Image(getClass().getResourceAsStream("/images/icono-signature-1abrir-files-disable.png")));
            btnOpenFolder.setImage(new Image(getClass().getResourceAsStream("/images/icono-signature-1abrir-folder-disable.png")));
            btnFirmarTodo.setImage(new Image(getClass().getResourceAsStream("/images/icono-signature-1firmar-disable.png")));
            btnValidarDocumentos.setImage(new Image(getClass().getResourceAsStream("/images/icono-signature-1validar-disable.png")));
            
            // An unknown strTypeSign matches no case and leaves the format icons unchanged.
            switch(Config.strTypeSign){
                case "PAdES":
                    btnPAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-pades-selected-disable.png")));
                    btnCAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-cades-disable.png")));
                    btnXAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-xades-disable.png")));
                break;
                case "CAdES":
                    btnPAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-pades-disable.png")));
                    btnCAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-cades-selected-disable.png")));
                    btnXAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-xades-disable.png")));
                break;
                case "XAdES":
                    btnPAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-pades-disable.png")));
                    btnCAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-cades-disable.png")));
                    btnXAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-xades-selected-disable.png")));
                break;
            }
        }else{
            btnGeneral.setImage(new Image(getClass().getResourceAsStream("/images/config-general.jpg")));
            btnInformacion.setImage(new Image(getClass().getResourceAsStream("/images/config-info.jpg")));
            btnOpenFiles.setImage(new Image(getClass().getResourceAsStream("/images/icono-signature-1abrir-files.png")));
            btnOpenFolder.setImage(new Image(getClass().getResourceAsStream("/images/icono-signature-1abrir-folder.png")));
            btnFirmarTodo.setImage(new Image(getClass().getResourceAsStream("/images/icono-signature-1firmar.png")));
            btnValidarDocumentos.setImage(new Image(getClass().getResourceAsStream("/images/icono-signature-1validar.png")));
            
            switch(Config.strTypeSign){
                case "PAdES":
                    btnPAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-pades-selected.png")));
                    btnCAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-cades.png")));
                    btnXAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-xades.png")));
                break;
                case "CAdES":
                    btnPAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-pades.png")));
                    btnCAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-cades-selected.png")));
                    btnXAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-xades.png")));
                break;
                case "XAdES":
                    btnPAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-pades.png")));
                    btnCAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-cades.png")));
                    btnXAdES.setImage(new Image(getClass().getResourceAsStream("/images/icono-xades-selected.png")));
                break;
            }
            // Runs after the general enable above and overrides the sign button's state; for
            // example, after a successful run openDocument is false, so the button stays disabled.
            if(openDocument==false){
                btnFirmarTodo.setDisable(true);
                btnFirmarTodo.setImage(new Image(getClass().getResourceAsStream("/images/icono-signature-1firmar-disable.png")));
            }else{
                btnFirmarTodo.setDisable(false);
                btnFirmarTodo.setImage(new Image(getClass().getResourceAsStream("/images/icono-signature-1firmar.png")));
            }
        }
    }
    
    /**
     * Shows or hides the progress indicator and its status label together. The tasks show them
     * when call() starts and hide them in their completion handlers.
     */
    private void loadingVisible(Boolean status){
        pind.setVisible(status);
        lblStatusProgress.setVisible(status);
    }
}
