package com.lanvaren.dbsmanager;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Keeps the schema version of each local table in an XML file beside the external database
 * folder (LanvarenDbHelper.DATABASE_FILE_PATH), for example
 * <pre>
 * &lt;database&gt;
 *     &lt;table name="bleenker_table" version="5"/&gt;
 * &lt;/database&gt;
 * </pre>
 * LanvarenDbHelper.createLanvarenTables drops and recreates a table whose recorded version is not
 * the current one, then records it here.
 */
public class Db_Manager {

    private static final String TAG = "Db_Manager";

    private static final String CFG_FILE_NAME = "db_config.xml";

    private static final String ROOT = "database";
    private static final String TABLE = "table";
    private static final String NAME = "name";
    private static final String VERSION = "version";

    /**
     * The version given for a table the file does not record (or when the file cannot be read).
     */
    private static final String NO_VERSION = "0";

    private static File getCfgFile() {
        File folder = new File(Environment.getExternalStorageDirectory() + LanvarenDbHelper.DATABASE_FILE_PATH);
        return new File(folder, CFG_FILE_NAME);
    }

    /**
     * "found" when the configuration file exists, "not_found" otherwise.
     */
    public String VerifyCfg_File() {
        if (getCfgFile().isFile()) {
            return "found";
        }
        return "not_found";
    }

    /**
     * Writes an empty configuration file, making its folder when it is missing. An existing file
     * is replaced, so every table loses its recorded version.
     */
    public static void CreateXML_config() throws Exception {
        File cfg = getCfgFile();
        File folder = cfg.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new java.io.IOException("Cannot create " + folder);
        }
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.appendChild(document.createElement(ROOT));
        write(document, cfg);
    }

    /**
     * The version recorded for the table, or NO_VERSION when the file is missing, unreadable or
     * does not name the table. Never null.
     */
    public String getTableVersion(String table_name, Context ctx) {
        try {
            Element table = findTable(read(getCfgFile()), table_name);
            if (table != null && table.hasAttribute(VERSION)) {
                return table.getAttribute(VERSION);
            }
        } catch (Exception e) {
            Log.e(TAG, "getTableVersion: " + e.toString());
        }
        return NO_VERSION;
    }

    /**
     * Records the version of the table, adding the table to the file when it is not there yet. An
     * unreadable file is started again with this table only.
     */
    public void modifyTableVersion(String table_name, String version) {
        File cfg = getCfgFile();
        try {
            Document document;
            try {
                document = read(cfg);
            } catch (Exception e) {
                Log.e(TAG, "modifyTableVersion: " + e.toString());
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                document.appendChild(document.createElement(ROOT));
            }
            Element table = findTable(document, table_name);
            if (table == null) {
                table = document.createElement(TABLE);
                table.setAttribute(NAME, table_name);
                document.getDocumentElement().appendChild(table);
            }
            table.setAttribute(VERSION, version);
            write(document, cfg);
        } catch (Exception e) {
            Log.e(TAG, "modifyTableVersion: " + e.toString());
        }
    }

    private static Document read(File cfg) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(cfg);
    }

    private static Element findTable(Document document, String table_name) {
        NodeList tables = document.getElementsByTagName(TABLE);
        for (int i = 0; i < tables.getLength(); i++) {
            Element table = (Element) tables.item(i);
            if (table_name.equals(table.getAttribute(NAME))) {
                return table;
            }
        }
        return null;
    }

    private static void write(Document document, File cfg) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(document), new StreamResult(cfg));
    }
}
