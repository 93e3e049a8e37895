package com.pb.gem;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * One result of a lookup: for each schema of the dataset, the fields of one matching row.
 */
public class GemModel {

    private final String datasetName;

    /** Schema name to the row's field names and values, in the order they were read. */
    final Map<String, Map<String, Object>> schemas = new LinkedHashMap<>();

    GemModel(String datasetName) {
        this.datasetName = datasetName;
    }

    public String getDatasetName() {
        return datasetName;
    }

    public List<String> getSchemaNames() {
        return new ArrayList<>(schemas.keySet());
    }

    public Map<String, Object> getDataFromSchema(String schema) {
        return schemas.get(schema);
    }

    /**
     * Writes the model as XML: the dataset name, each schema, each field and its value.
     */
    public static String marshall(GemModel model) throws XMLStreamException {
        StringWriter out = new StringWriter();
        XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        xml.writeStartElement("gemModel");
        xml.writeAttribute("datasetName", String.valueOf(model.datasetName));
        for (Map.Entry<String, Map<String, Object>> schema : model.schemas.entrySet()) {
            xml.writeStartElement("schema");
            xml.writeAttribute("name", schema.getKey());
            for (Map.Entry<String, Object> field : schema.getValue().entrySet()) {
                xml.writeStartElement("field");
                xml.writeAttribute("name", field.getKey());
                if (field.getValue() != null) {
                    xml.writeCharacters(field.getValue().toString());
                }
                xml.writeEndElement();
            }
            xml.writeEndElement();
        }
        xml.writeEndDocument();
        xml.close();
        return out.toString();
    }
}
