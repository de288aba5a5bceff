/*
 * Describes the documents table's row type and binds the table's columns to its getters by
 * property name.
 */
package com.oblatix.yurikanan.common;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * The rows of the documents table: name, status, path and signer of each file.
 */
public class Record {

    /**
     * Each name must match a getter of Item, "namefile" for getNamefile(), since
     * PropertyValueFactory finds the value by that name.
     */
    private static final String[] PROPERTIES = {"namefile", "statusfile", "pathfile", "signerfile"};

    /**
     * Binds the table's columns, in their order, to name, status, path and signer.
     */
    @SuppressWarnings("unchecked")
    public static void CreateTable(TableView<Item> table) {
        // Columns are bound by position; with fewer than four columns only those present are
        // bound, and any extra columns stay unbound.
        for (int i = 0; i < PROPERTIES.length && i < table.getColumns().size(); i++) {
            ((TableColumn<Item, String>) table.getColumns().get(i))
                    .setCellValueFactory(new PropertyValueFactory<>(PROPERTIES[i]));
        }
    }

    /**
     * Plain fields, not JavaFX properties, so a changed status or signer shows in the table only
     * after its cells are refreshed.
     */
    public static class Item {

        private String namefile;
        private String statusfile;
        private String pathfile;
        private String signerfile;

        public Item(String namefile, String statusfile, String pathfile, String signerfile) {
            this.namefile = namefile;
            this.statusfile = statusfile;
            this.pathfile = pathfile;
            this.signerfile = signerfile;
        }

        public String getNamefile() {
            return namefile;
        }

        public String getStatusfile() {
            return statusfile;
        }

        public void setStatusfile(String statusfile) {
            this.statusfile = statusfile;
        }

        public String getPathfile() {
            return pathfile;
        }

        public String getSignerfile() {
            return signerfile;
        }

        public void setSignerfile(String signerfile) {
            this.signerfile = signerfile;
        }
    }
}
