/*
 * Adds to the file transformer contract a setter for a sequence of compiled XSLT templates.
 */
package com.obvavik.xml.v2.transformer;

import javax.xml.transform.Templates;

public interface XSLTTransformer extends XMLTransformer {
	
	void setTemplates(Templates[] templatesSequence);
}
