package com.obvavik.load;

import com.schematron.ant.SchematronResult;
import com.schematron.ant.Validator;
import com.schematron.ant.ValidatorFactory;
import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.util.XMLHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

/**
 * A <code>LoadingThreadAction</code> that validates files.
 * <p>
 * If no XSD or Schematron was set and the file is a PSML file, the bundled
 * <code>psml-portable</code> XSD and Schematron are used.
 * <p>
 * If it is not a PSML file and no XSD or Schematron was set, the <code>format</code> attribute
 * of the file is used as the name of the schemas.
 *
 * If the file could not be validated against any grammar, it is only checked for well-formedness.
 */
public final class Validate implements LoadingThreadAction {

  /**
   * The converting thread that spawned this action.
   */
  private final LoadingThread parent;

  /** Kit resources. */
  private KitResources resources = null;

  /** The xsd schema to use. */
  private String schema = null;

  /** The schematron schema to use. */
  private String schematron = null;

  /** The total number of files to process. */
  private int total = 0;

  /** The number of files that have been validated. */
  private int alreadyDone = 0;

  /** Set to <code>true</code> once the process of validation has been cancelled. */
  private boolean cancelled = false;

  /** The Schematron factory. */
  private final static ValidatorFactory SCHEMATRON_FACTORY = new ValidatorFactory();

  /** The validators as the rules need to be loaded only once. */
  private final Map<String, Validator> validators = new HashMap<String, Validator>();

  /**
   * Default constructor.
   * 
   * @param dad The main loading thread which calls this action.
   */
  public Validate(LoadingThread dad) {
    this.parent = dad;
  }

  // Implement the LoadingThreadAction interface
  // ---------------------------------------------------------------------------------------------

  /**
   * @see LoadingThreadAction#name()
   */
  @Override
  public String name() {
    return "Validate";
  }

  /**
   * @see LoadingThreadAction#toXML(XMLWriter)
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("action");
    xml.attribute("current", this.alreadyDone);
    xml.attribute("total", this.total);
    xml.writeText(name());
    xml.closeElement();
  }

  /**
   * @see LoadingThreadAction#cancel()
   */
  @Override
  public void cancel() {
    this.cancelled = true;
  }

  // Configuration
  // ---------------------------------------------------------------------------------------------

  /**
   * Set the XSD used to validate the input files when this is deemed necessary.
   * 
   * @param schemaName The schema to use or <code>null</code> to use the format
   *                   as the name of the schema.
   */
  public void setSchema(String schemaName) {
    this.schema = schemaName;
  }

  /**
   * Set the Schematron schema used to validate the input files when this is deemed necessary.
   * 
   * @param schematronName The Schematron name to use or <code>null</code> to use the format
   *                       as the name of the Schematron.
   */
  public void setSchematron(String schematronName) {
    this.schematron = schematronName;
  }

  // Process method
  // ---------------------------------------------------------------------------------------------

  /**
   * Validates the XML and PSML files among the given files.
   * 
   * @param files The list of files that this thread is currently converting.
   */
  public void run(Collection<IncomingFile> files) {
    this.total = files.size();
    
    // Find the path to the schemas
    if (this.resources == null) {
      // Loaded once per instance, and a null group owner uses the "default" kit. Schema files are
      // then looked up in this kit.
      Kit kit = KitFactory.getKit(this.parent.getGroupOwner() == null ? "default"
          : this.parent.getGroupOwner());
      this.resources = new KitResources(kit, new File(Settings.getContextPath()));
    }

    // Prepare to check the schemas
    boolean error = false;
    // With a single file, validate() fails the parent with a detailed message. With several files,
    // invalid ones are only logged, and one summary failure is raised after the loop.
    boolean onlyOne = files.size() == 1;
    for (IncomingFile file : files) {
      // Counted before the extension test, so skipped non-XML files still advance the progress
      // reported by toXML().
      this.alreadyDone++;
      if (!"xml".equalsIgnoreCase(file.getExtension()) // Must be a XML file
          && !"psml".equalsIgnoreCase(file.getExtension())) {
        continue;
      }

      // Attemps to validate
      try {
        boolean success = validate(file, onlyOne);
        // This works as a latch: once any file is invalid, the flag stays true.
        if (!error) error = !success;
        // A cancelled validate() returns true, so cancellation stops the loop without counting as
        // an error.
        if (this.cancelled) return;
      } catch (IOException ex) {
        // Any IOException stops the whole run, and the remaining files are not checked.
        this.parent.fail("Failed to validate " + file.getFile().getName() + ": " + ex.getMessage());
        return;
      }
    }
    if (!onlyOne && error) {
      this.parent.fail("Validation failed, see logs for more details");
    }
  }

  /**
   * Validates an incoming file. Returns <code>true</code> if valid or <code>false</code> if
   * invalid.
   * 
   * @param toValidate  The file to validate.
   * @param failIfError <code>true</code> to make the parent thread fail when the file is invalid.
   */
  protected boolean validate(IncomingFile toValidate, boolean failIfError)
      throws IOException {
    String format = toValidate.getAttribute("format");
    if (this.cancelled) return true;

    boolean validated = false;

    // Load the XSD first
    String xsd = this.schema;
    String sch = this.schematron;
    boolean schemaAsFile = true;
    // Defaults apply only when neither name was set. If just one was set, the other stays null and
    // its step is skipped.
    if (xsd == null && sch == null) {
      // PSML files use the bundled psml-portable grammars loaded as resources. Other files use
      // their format attribute as a file name, which may be null.
      if (toValidate.getPath().toLowerCase().endsWith(".psml")) {
        schemaAsFile = false;
        xsd = "psml-portable";
        sch = "psml-portable";
      } else {
        xsd = format;
        sch = format;
      }
    }
    if (xsd != null) {
      ValidationResult result = validateWithSchema(xsd, schemaAsFile, toValidate, format);
      if (result.hasErrors()) {
        Collection<String> errors = result.errors();
        for (String error : errors) {
          // Warn in logs
          this.parent.updateStatus(ProcessStage.Status.ERROR, "Schema error found for "+ toValidate.getPath()
              + ": " + error);
        }
        if (failIfError) {
          this.parent.fail("File " + toValidate.getPath() + " is invalid (" + errors.size()
              + (errors.size() == 1 ? " schema error" : " schema errors") + " found)");
        }
        // An XSD failure returns here, so the Schematron runs only on files that passed the XSD.
        return false;
      } else {
        validated = result.isValidated();
      }
    }
    if (this.cancelled) return true;

    if (sch != null) {
      ValidationResult result = validateWithSchematron(sch, schemaAsFile, toValidate, format);
      if (result.hasErrors()) {
        Collection<String> errors = result.errors();
        for (String error : errors) {
          // Warn in logs
          this.parent.updateStatus(ProcessStage.Status.ERROR, "Schematron error found for "+ toValidate.getPath()
              + ": " + error);
        }
        if (failIfError) {
          this.parent.fail("File " + toValidate.getPath() + " is invalid (" + errors.size()
              + (errors.size() == 1 ? " schematron error" : " schematron errors") + " found)");
        }
        return false;
      } else {
        // A file counts as validated if either grammar actually ran.
        validated = validated || result.isValidated();
      }
    }
    if (this.cancelled) return true;

    // Well-formedness is the fallback only when no grammar was applied.
    if (!validated) {
      ValidationResult result = validateWellFormed(toValidate);
      if (result.hasErrors()) {
        Collection<String> errors = result.errors();
        for (String error : errors) {
          // Warn in logs
          this.parent.updateStatus(ProcessStage.Status.ERROR, "Error found for "+ toValidate.getPath()
              + ": " + error);
        }
        if (failIfError) {
          this.parent.fail("File " + toValidate.getPath() + " is invalid (" + errors.size()
              + (errors.size() == 1 ? " error" : " errors") + " found)");
        }
        return false;
      } else {
        validated = result.isValidated();
      }
    }
    if (validated) {
      this.parent.updateStatus(ProcessStage.Status.INPROGRESS, "File "+ toValidate.getFile().getName() + " is valid.");
    } else {
      this.parent.updateStatus(ProcessStage.Status.WARNING, "File "+ toValidate.getFile().getName() + " was not validated because no schema could be found.");
    }
    return true;
  }

  /**
   * Validate the given file against the XML Schema.
   *
   * @param schemaName     The name of the schema without its <code>xsd</code> extension.
   * @param schemaAsFile   <code>true</code> to look for the schema as a file,
   *                       <code>false</code> to load as resource ;
   * @param original       The file to validate.
   * @param format         The grammar of the file to validate.
   */
  private ValidationResult validateWithSchema(String schemaName, boolean schemaAsFile,
      IncomingFile original, String format) {
    // Find the schema
    String schemaPath = null;
    if (schemaAsFile) {
      File schemaFile = schemaName == null ? null : this.resources.findFile("/Common/" + schemaName
          + ".xsd");
      if (schemaFile != null) {
        schemaPath = schemaFile.getAbsolutePath();
      }
    } else {
      schemaPath = "ps://com/obvavik/load/" + schemaName + ".xsd";
    }
    // Not finding the schema file yields an error result, not an unvalidated one.
    if (schemaPath == null) { return new ValidationResult(false, "Could not find schema file " + schemaName); }
    InputStream reader = null;
    try {
      reader = new FileInputStream(original.getFile());
      return new ValidationResult(true, XMLHelpers.validateXmlFileWithSchemaReturnErrors(reader, schemaPath, null));
    } catch (SAXException ex) {
      return new ValidationResult(false, Collections.singleton("Error when validating file: " + ex.getMessage()));
    } catch (IOException ex) {
      return new ValidationResult(false, "Error when reading file: " + ex.getMessage());
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException ex) {
        // A return inside finally replaces whatever the try or catch returned, so a close failure
        // overrides the validation result.
        return new ValidationResult(false, "Error when closing stream of file: " + ex.getMessage());
      }
    }
  }

  /**
   * Validate the given file against its Schematron.
   *
   * @param schematronName    The name of the schematron.
   * @param schematronAsFile  <code>true</code> to look for the schematron as a file,
   *                          <code>false</code> to load as resource ;
   * @param original          The file to validate.
   * @param format            The grammar of the file to validate.
   */
  private ValidationResult validateWithSchematron(String schematronName, boolean schematronAsFile,
      IncomingFile original, String format) {
    boolean validated = false;
    InputStream reader = null;
    InputStream schematronStream = null;
    try {
      String key;
      if (schematronAsFile) {
        File schematronFile = schematronName == null ? null : this.resources.findFile("/Common/"
            + schematronName + ".sch");
        if (schematronFile == null) { return new ValidationResult(false,
            "Could not find schematron " + schematronName); }
        key = schematronFile.getAbsolutePath();
        schematronStream = new FileInputStream(schematronFile);
      } else {
        // The key is the absolute file path or the classpath resource path, and it doubles as the
        // cache key for compiled validators.
        key = "/com/obvavik/load/" + schematronName + ".sch";
        schematronStream = Validate.class.getResourceAsStream(key);
      }
      // The schematron stream is opened on every call but only read on a cache miss. It is closed
      // in the finally block either way.
      Validator validator = loadSchematronValidator(key, schematronStream);
      if (validator == null) { return new ValidationResult(validated,
          "Could not load schematron " + schematronName); }
      reader = new FileInputStream(original.getFile());
      SchematronResult result = validator.validate(new StreamSource(reader));
      // Set only once the Schematron has actually run, so earlier exceptions report
      // validated=false.
      validated = true;
      String errors = result.getFailedMessage();
      if (errors != null && !errors.isEmpty()) {
        // Each error spans two lines
        List<String> errorsAsList = new ArrayList<String>();
        String temp = null;
        // Consecutive lines are joined in pairs without a separator, and an odd trailing line is
        // kept alone. For example, "a\nb\nc" gives ["ab", "c"].
        for (String s : errors.split("\n")) {
          if (temp == null) {
            temp = s;
          } else {
            errorsAsList.add(temp + s);
            temp = null;
          }
        }
        if (temp != null)
          errorsAsList.add(temp);
        return new ValidationResult(validated, errorsAsList);
      } else {
        // A null or empty message string becomes "no errors" through the String constructor.
        return new ValidationResult(validated, errors);
      }
    } catch (TransformerException ex) {
      return new ValidationResult(validated, "Error when validating file:, " + ex.getMessage());
    } catch (IOException ex) {
      return new ValidationResult(validated, "Error when reading file: " + ex.getMessage());
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException ex) {
        return new ValidationResult(validated, "Error when closing stream of file: " + ex.getMessage());
      }
      try {
        if (schematronStream != null) {
          schematronStream.close();
        }
      } catch (IOException ex) {
        // Like the reader-close return above, this return overrides the result of the try or
        // catch.
        return new ValidationResult(validated, "Error when closing stream of schematron: " + ex.getMessage());
      }
    }
  }

  /**
   * Loads the schematron validator (using a cache for validators).
   * 
   * @param key The associated key.
   * @param sch The schematron (XML encoded).
   * 
   * @return The loaded validator.
   */
  private Validator loadSchematronValidator(String key, InputStream sch) {
    // The cache is per instance, so each schematron is compiled at most once per Validate, while
    // the factory is shared across all instances.
    Validator validator = this.validators.get(key);
    if (validator == null) {
      try {
        validator = SCHEMATRON_FACTORY.newValidator(new StreamSource(sch));
      } catch (TransformerException e) {
        this.parent.updateStatus(ProcessStage.Status.ERROR, "Failed to load schematron schema "+ key + ": "
            + e.getMessageAndLocation());
        return null;
      } catch (IOException e) {
        this.parent.updateStatus(ProcessStage.Status.ERROR, "Failed to load schematron schema "+ key + ": "
            + e.getMessage());
        return null;
      }
      // Failed loads return before this line, so they are never cached and are retried on the next
      // call.
      this.validators.put(key, validator);
    }
    return validator;
  }

  /**
   * Checks that the given file is well-formed.
   *
   * @param original       The file to validate.
   */
  private ValidationResult validateWellFormed(IncomingFile original) {
    InputStream reader = null;
    try {
      reader = new FileInputStream(original.getFile());
      return new ValidationResult(true, XMLHelpers.validateWellFormednessReturnErrors(reader));
    } catch (IOException ex) {
      return new ValidationResult(false, "Error when validating file: " + ex.getMessage());
    } catch (SAXException ex) {
      return new ValidationResult(false, "Error when validating file: " + ex.getMessage());
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException ex) {
        return new ValidationResult(false, "Error when closing stream of file: " + ex.getMessage());
      }
    }
  }

  /**
   * Holds the outcome of one validation step. A null or empty error collection means the step
   * found no errors.
   */
  private static final class ValidationResult {

    /** Flag to indicate whether it was validated. It is true if a schema was found. */
    private final boolean _validated;

    /** Collection of errors. It is null if there are no errors. */
    private final Collection<String> _errors;

    /**
     * Default constructor.
     * @param validated Flag to indicate whether it was validated. It is true if a schema was found.
     * @param errors    Collection of errors. It is null if there are no errors.
     */
    public ValidationResult (boolean validated, Collection<String> errors) {
      this._validated = validated;
      this._errors = errors;
    }

    /**
     * Default constructor.
     * Will create a collection with only one error.
     * @param validated Flag to indicate whether it was validated. It is true if a schema was found.
     * @param errors    Single error message. It is null if there are no errors.
     */
    public ValidationResult (boolean validated, String errors) {
      this._validated = validated;
      // Empty messages are normalised to null, so hasErrors() stays false for them.
      this._errors = (errors == null || errors.isEmpty())? null : Collections.singleton(errors);
    }

    public boolean isValidated() {
      return this._validated;
    }

    public Collection<String> errors() {
      return this._errors;
    }

    public boolean hasErrors() {
      // Treats both a null and an empty collection as "no errors".
      if (this._errors != null && this._errors.size() > 0) return true;
      return false;
    }

  }

}
