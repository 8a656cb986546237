/*
 * Reads a script XML file and turns each fichier element into a ScriptItem that holds a name, a
 * media type and two counts. Parse returns null when the file can't be read or parsed or has no
 * fichier elements, so callers get either null or a non-empty array.
 */
package fr.telrorix.annonceur.utilities;

import android.util.Log;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parser de script.xml
 * 
 */
public class Script {

    private static final String KEY_TYPE = "type";
    private static final String KEY_NOM = "nom";
    private static final String KEY_NBFOIS = "nbFois";
    private static final String KEY_DUREE = "duree";
    
    public static final String SCRIPTXML = "script.xml";
    public final static String TYPE_IMAGE = "image";
    public final static String TYPE_VIDEO = "video";

    private final static String TAG = Script.class.getSimpleName();

    public static ScriptItem[] Parse(File inFile){
        ScriptItem[] result = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Entity references stay unexpanded in the parsed DOM.
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();
            Document doc = builder.parse(inFile);
            if(doc!=null)
            {
                doc.getDocumentElement().normalize();

                // getElementsByTagName matches fichier elements at any depth, in document order.
                final NodeList nodeList = doc.getElementsByTagName("fichier");
                if(nodeList!=null&&nodeList.getLength()>0)
                {
                    // The array is allocated before the items are built, so if an item throws (for
                    // example on a non-numeric nbFois), the catch below logs it and the array is
                    // returned with null from that item on.
                    result = new ScriptItem[nodeList.getLength()];
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        result[i] = new ScriptItem((Element) nodeList.item(i));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }    
        
        return result;
    }
    
    public static class ScriptItem
    {
        private String nom;
        private String type;
        private int nbFois;
        private int duree;
        
        public ScriptItem(Element element)
        {
            // getAttribute returns an empty string, not null, when the attribute is absent.
            this.nom = element.getAttribute(KEY_NOM);
            this.type = element.getAttribute(KEY_TYPE);

            // nbFois and duree default to 1 when absent; a value that is present but not numeric
            // throws NumberFormatException.
            this.nbFois = element.hasAttribute(KEY_NBFOIS)
                    ? Integer.parseInt(element.getAttribute(KEY_NBFOIS)) : 1;    
                    
            this.duree = element.hasAttribute(KEY_DUREE)
                    ? Integer.parseInt(element.getAttribute(KEY_DUREE)) : 1;  
                    
            Log.d(TAG,toString());
        }

        public String getNom()
        {
            return nom;
        }

        public String getType()
        {
            return type;
        }

        public int getNbFois()
        {
            return nbFois;
        }
        
        public int getDuree()
        {
            return duree;
        }

        @Override
        public String toString()
        {
            return "ScriptItem [nom=" + nom + ", type=" + type + ", nbFois="
                    + nbFois + ", duree=" + duree + "]";
        }
        
    }

}
