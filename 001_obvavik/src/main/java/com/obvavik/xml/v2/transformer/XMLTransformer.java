package com.obvavik.xml.v2.transformer;

import java.io.File;

/**
 * Reads one source file and writes the transformed result to another file.
 */
public interface XMLTransformer extends BaseTransformer {

	/**
	 * This method transform a source file into an output file
	 * @param source Source file
	 * @param result Result file
	 */
	void transform(File source, File result);

}
