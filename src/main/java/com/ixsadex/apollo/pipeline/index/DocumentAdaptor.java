/*
 * Resolves StringTemplate property references on a PipelineDocument target. A fixed set of
 * reserved names returns the document's id, metadata, field maps, content or commands. Any other
 * name is looked up first as field values and then as a metadata entry.
 */
package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import org.stringtemplate.v4.Interpreter;
import org.stringtemplate.v4.ModelAdaptor;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.misc.STNoSuchPropertyException;

class DocumentAdaptor implements ModelAdaptor {
  @Override
  public Object getProperty(Interpreter interp, ST self, Object target, Object property,
      String propertyName) throws STNoSuchPropertyException {
    PipelineDocument doc = (PipelineDocument) target;
    Object result = null;
    
    if (propertyName.equals("id")) result = doc.getId();
    else if (propertyName.equals("metadata")) result = doc.getMetadata();
    else if (propertyName.equals("metadataNames")) result = doc.getMetadataNames();
    else if (propertyName.equals("fields")) result = doc.getFields();
    else if (propertyName.equals("fieldNames")) result = doc.getFieldNames();
    else if (propertyName.equals("allFieldNames")) result = doc.getAllFieldNames();
    else if (propertyName.equals("content")) result = doc.getContent();
    else if (propertyName.equals("commands")) result = doc.getCommands();
    else {
      // Reserved names win over fields with the same name: a template asking for "content" gets
      // the document content, not a field called content. A name such as "title" returns that
      // field's values, or metadata "title" when getFieldValues gives null.
      result = doc.getFieldValues(propertyName);
      if (result == null) result = doc.getMetadata(propertyName);
    }
    
    return result;
  }
}
