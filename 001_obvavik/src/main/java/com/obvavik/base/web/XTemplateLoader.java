package com.obvavik.base.web;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.Templates;

/**
 * Finds the XSL templates of an {@link XTemplate} and says where its output goes.
 */
public interface XTemplateLoader {

  /**
   * @param doc The template to load
   *
   * @return the compiled template, or <code>null</code> if there is no such template.
   *
   * @throws XTemplateException If the template exists but cannot be compiled
   */
  Templates getTemplateDoc(XTemplateDoc doc) throws XTemplateException;

  /**
   * @return the template used when none is given, or <code>null</code> to output the XML as is.
   */
  XTemplateDoc getDefaultTemplateDoc();

  /**
   * @return the writer the result goes to.
   *
   * @throws IOException If it cannot be obtained
   */
  Writer getWriter() throws IOException;

  /**
   * @return <code>true</code> when the output goes into a page of the layout, which takes XML.
   */
  default boolean isLayoutContent() {
    return false;
  }

}
