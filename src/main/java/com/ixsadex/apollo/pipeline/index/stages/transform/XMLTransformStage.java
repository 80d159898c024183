/*
 * Splits an XML body field into child documents, one per record that a root XPath selects. When
 * the configured body field's text looks like XML, an XPathRecordReader built from the root XPath
 * and the mapping rules extracts records. Each non-empty record becomes a copy of the parent,
 * without the body field, with its own mapped values, a numbered id, an optional parent-id field
 * and any extra configured metadata. The parent itself is written when no child was written or
 * when keepParent is set.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.PipelineCollector;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.XMLTransformConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.apache.solr.handler.dataimport.XPathRecordReader;

@Stage
public class XMLTransformStage extends IndexStage<XMLTransformConfig> {

    private static final transient Logger LOG = LoggerFactory.getLogger(XMLTransformStage.class);

    public static final String RESOURCE_SEPARATOR = "#";

    @Override
    public void process(PipelineDocument pipelineDoc, PipelineContext pipelineContext, XMLTransformConfig config, PipelineCollector<PipelineDocument> collector, StageCallback<PipelineDocument> callback) throws Exception {
        // Counts only the children actually written, so ids stay contiguous. Empty records do not
        // use up a number.
        int doc_n = 0;
        // Stays true unless at least one child document is written.
        boolean didNotProcess = true;

        // todo - skip the front processing if bodyField is null and prepend all the field values?
        PipelineField bodyF = pipelineDoc.getFirstField(config.getBodyField());

        if (bodyF != null) {
            if (bodyF.getValue() != null) {
                Object body = bodyF.getValue();
                String bodySt = body.toString().trim();
                // && binds tighter than ||, so the text passes if it starts with "<?xml", or if it
                // both starts with "<" and ends with ">". For example, "<a/>" passes but "note:
                // <b>" does not.
                if (bodySt.trim().startsWith("<?xml") || bodySt.startsWith("<") && bodySt.endsWith(">")) {

                    String rootXPath = config.getRootXPath();
                    // The reader is built anew on every call from the current config.
                    XPathRecordReader xPathReader = new XPathRecordReader(rootXPath);

                    List<XMLTransformConfig.XPathMappingRule> xpathMappings = config.getMappings();
                    for (XMLTransformConfig.XPathMappingRule xpathRule : xpathMappings) {
                        // Each rule maps an XPath to an output field, with its multi-value flag
                        // passed to the reader.
                        xPathReader.addField(xpathRule.getField(), xpathRule.getXpath(), xpathRule.getMultiValue());
                        LOG.debug("addField: " + xpathRule.getField() + " = " + xpathRule.getXpath() + " multiValued = " + xpathRule.getMultiValue());
                    }

                    List<XMLTransformConfig.AdditionalMetadata> additionalMetadata = config.getMetadata();

                    // Convert to list of documents that have a PipelineDocument source (pipelineDoc)
                    List<Map<String, Object>> records = xPathReader.getAllRecords(new StringReader(bodySt));

                    if (records != null) {
                        for (Map<String, Object> record : records) {

                            // Null here means the record had no values, and it is skipped.
                            PipelineDocument doc = createDocument(pipelineDoc, record);

                            if (doc != null) {
                                // Keeps the whole XML body off every child.
                                doc.removeFields(config.getBodyField());

                                // Add the parent's unique key to this PipelineDocument
                                String docID = doc.getId();
                                // For example, with docID "42", the third child written gets the
                                // id "42#2".
                                String recID = docID + RESOURCE_SEPARATOR + Integer.toString(doc_n++);
                                doc.setId(recID);
                                // The pre-suffix id is recorded only when a parent-id field is
                                // configured.
                                if (config.getParentIdField() != null) {
                                    doc.addField(config.getParentIdField(), docID);
                                }

                                // Add additional metadata to the document
                                if (additionalMetadata != null) {
                                    // Every child gets the same configured field/value pairs.
                                    for (XMLTransformConfig.AdditionalMetadata fieldval : additionalMetadata) {
                                        doc.addField(fieldval.getField(), fieldval.getValue());
                                    }
                                }

                                LOG.debug("Adding document " + doc.toString());
                                collector.write(doc);
                                didNotProcess = false;
                            }
                        }
                    }
                }
            }
        }

        if (didNotProcess) {
            LOG.info("Didn't process " + pipelineDoc.getId());
        }

        // The parent is written when the body is missing, not XML-like or yields no records, and
        // also whenever keepParent is set.
        if (didNotProcess || config.isKeepParent()) {
            collector.write(pipelineDoc);
        }

    }


    @Override
    public Class<XMLTransformConfig> getStageConfigClass() {
      return XMLTransformConfig.class;
    }

    /**
     * List values become several values of the same field and are cast as strings. Any other value
     * is added once as its toString().
     */
    private PipelineDocument createDocument(PipelineDocument parent, Map<String, Object> fields) {

        if (fields.size() == 0) {
            return null;
        }

        PipelineDocument doc = new PipelineDocument(parent);

        for(Map.Entry<String,Object> entry : fields.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            List<String> vals;
            LOG.debug("got value = " + value.getClass().getName());

            if (value instanceof List) {
                vals = (List<String>) value;
                for(int i=0; i < vals.size(); i++) {
                    String val = vals.get(i);
                    doc.addField(key, val);
                    LOG.debug("addField( " + key + "," + val + ")");
                }
            } else {
                // single-valued
                doc.addField(key, value.toString());
                LOG.debug("addField( " + key + "," + value.toString() + ")");
            }
        }
        return doc;
    }

}
