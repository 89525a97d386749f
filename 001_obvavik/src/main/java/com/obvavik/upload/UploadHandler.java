package com.obvavik.upload;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.DatabaseException;
import com.obvavik.base.rule.FileUpload;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.XTemplateException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.TransformerException;

import java.io.ByteArrayOutputStream;
import org.apache.commons.io.input.BoundedInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Stores files uploaded through a HTTP multipart/form-data encoded request.
 * The UploadHandler can extract the parameters as well as a zip archive.
 *
 */
public final class UploadHandler {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UploadHandler.class);

  /**
   * Should not be used directly.
   */
  private UploadHandler() {
  }
  
  /**
   * Uploads the files from the multipart/form-data HTTP request.
   *   
   * @param directory where to save the files (full absolute path)
   * @param req HTTP request, MUST BE multipart/form-data encoded
   * @param gpOwner the group owner name
   * @param incrementFilenameIfExists true to add a numeric suffix to the filename if the file exists
   * @param force_filename filename used when user don't choose to unzip
   * 
   * @return information on the request processing
   * @throws DatabaseException if any error occur on the DB while running queries
   * @throws IOException if any I/O error occur
   */
  public static UploadResult uploadFiles(String directory, HttpServletRequest req, String gpOwner,
                                         boolean incrementFilenameIfExists, String force_filename)
    throws DatabaseException, IOException {

    UploadResult result = new UploadResult(req.getParameterMap());
    FileUpload upload = null;

    // Check the content type and the size of the upload
    if (req.getHeader("Content-Type") == null || !req.getHeader("Content-Type").startsWith("multipart/form-data")) 
      throw new IOException("Not multipart/form-data");

    int max_length = Integer.parseInt(GlobalSettings.get("maxUploadSize"));
    if (req.getContentLength() > max_length)
      throw new IOException("Upload exceeds maximum size of "+
                            max_length+" bytes");

    Map<String, String> headers = null;
    // A request without a length (chunked) is counted as it is read: past the maximum, reading fails
    upload = new FileUpload(BoundedInputStream.builder().setInputStream(req.getInputStream()).setMaxCount(max_length + 1L)
        .setOnMaxCount((max, count) -> { throw new IOException("Upload exceeds maximum size of "+max_length+" bytes"); }).get());
    // Multipart Loop
    while ((headers = upload.getHeaders()) != null) {
      String name = FileUpload.getName(headers);
      String filename = FileUpload.getFileName(headers);
      String charset = FileUpload.getCharset(headers);

      if (filename == null) {
        // Must be a parameter
        String value = upload.readData(charset);
        final Object param = result.getParameter(name);
        if (name.startsWith("userTitle-") || name.startsWith("labels-")) {
          // only set the value if there is a value (labels)
          if(!"".equals(value)) {
            result.setParameter(name, value);
          }

        } else if (param != null && param instanceof String) {
          // multiple parameters with same name
          String existingString = (String)param;
          result.setParameter(name, new String[] {existingString, value});

        } else if (param != null && param instanceof String[]) {
          // multiple parameters with same name
          String[] existingArray = (String[])param;
          String[] newArray = new String[existingArray.length + 1];
          System.arraycopy(existingArray, 0, newArray, 0, existingArray.length);
          newArray[existingArray.length] = value;
          result.setParameter(name, newArray);

        } else {
          result.setParameter(name, value);      
        }

      } else {
        if ("".equals(filename)) {
          // Skip -- empty filename field
          upload.flush();
        
        } else {
          // Must be a file: check the directory exists
          File base_dir = new File(directory);
          if (!base_dir.exists()) {
            boolean created = base_dir.mkdirs();
            if (!created) throw new IOException("Directory "+directory+
                                                " could not be created.");
          }
          // User informations for document.xml (in case file is renamed)
          String usertitle = null;
          if (force_filename != null) {
            String newfilename = RuleUtils.replaceNonFilenameChars(force_filename);
            if(!force_filename.equals(newfilename)){
              result.addRenamedFile(filename, newfilename);
              usertitle = filename;
              filename = newfilename;
            }
          }else{
            String newfilename = RuleUtils.replaceNonFilenameChars(filename);
            if(!filename.equals(newfilename)){
              result.addRenamedFile(filename, newfilename);
              usertitle = filename;
              filename = newfilename;
            }
          }
          // Split the name and the extension
          String no_ext = filename;
          String ext = "";
          int dotIndex = filename.lastIndexOf('.');
          if (dotIndex != -1) {
            no_ext = filename.substring(0, dotIndex);
            ext = filename.substring(dotIndex);
          }
          // In case we use xslt instead of xsl as file extension
          if (".xsl".equals(ext)) ext = ".xslt";
          // Force a rewrite to xslt
          filename = no_ext + ext;
          String base_path = directory + File.separator;
          String real_path = base_path + filename;
          File new_file = new File(real_path);
          // Avoid overwriting files by incrementing the filename
          if (incrementFilenameIfExists) {
            int suffix = 1;
            String new_filename = filename;
            while (suffix < 1000000000) {
              real_path = base_path + new_filename;
              new_file = new File(real_path);
              if (!new_file.exists()) {
                filename = new_filename;
                break;
              }
              new_filename = no_ext + '-' + suffix + ext;
              suffix++;
            }
          }
          // Check if we should be overwriting an existing file
          if (new_file.exists() && !("yes".equals(req.getParameter("overwrite")))&&!("yes".equals(result.getParameter("overwrite")))) {
            result.setOverwriteError();
            return result;
          }
          if (new_file.exists()) result.addUnindexFile(new_file.getAbsolutePath());

          String behavior = null;
          String format   = null;
          String docid    = null;
          String labels   = null;
          boolean fail_on_validate_error = "fail".equals(req.getParameter("validate_option"));
          boolean validate = !"no".equals(req.getParameter("validate"));
          // Load if XML
          if (".xml".equalsIgnoreCase(ext)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            upload.writeData(bos);
            byte [] data = bos.toByteArray();
            // Load stylesheet information
            Map<String, String> atts = URIRule.loadStylesheetProcessingInstruction(data);
            if (atts != null && !atts.isEmpty()) {
              if (atts.containsKey("format")) {
                behavior = atts.get("format") + '-' + (atts.containsKey("config")? atts.get("config") : "") + '-';
                behavior += (atts.containsKey("css")? atts.get("css") : "");
                String [] beh = Strings.split(behavior, '-');
                if (beh != null && beh.length > 0) format = beh[0];
              }
              docid = atts.get("docid");
              labels = atts.get("labels");
              if (atts.containsKey("title")) usertitle = atts.get("title");

            }
            // Validate before storing
            if (validate) {
              if (!validateData(format, data, new_file, fail_on_validate_error, gpOwner, result)) {
                return result;
              }
            }
            // Store
            FileOutputStream f_out = new FileOutputStream(new_file);
            try {
              BufferedOutputStream out = new BufferedOutputStream(f_out, 1024);
              out.write(data);
              out.close();
            } finally {
              f_out.close();
            }
          } else {
            upload.writeData(new_file.getAbsolutePath());
          }
          // Get only the file name
          filename = new_file.getCanonicalPath().substring(new_file.getParentFile().getCanonicalPath().length());
          if (filename.charAt(0) == File.separatorChar) filename = filename.substring(1);
          // Unzip contents of a zip file
          if (".zip".equalsIgnoreCase(ext) && "yes".equals(req.getParameter("unzip"))) {
            boolean overwrite = "yes".equals(req.getParameter("overwrite"));
            if (!unzipContents(new_file, base_dir, overwrite, validate, fail_on_validate_error, gpOwner, result)) {
              // However, fail if overwrite is not set
              if (!new_file.delete()) {
                LOGGER.warn("Failed to delete uploaded file {}", new_file.getAbsolutePath());
              }
              result.setOverwriteError();
              return result;
            }
          }
          // Set User title so that upload can alter document.xml
          if (usertitle != null) {
            String userTitleParam = "userTitle-" + name.substring("file-".length());
            final String existing = (String)result.getParameter(userTitleParam);
            if (existing == null){
              result.setParameter(userTitleParam, usertitle);
            }
          }
          // Add to the list of uploaded files
          result.addUploadedFile(name, filename, behavior, docid, labels == null? null : Strings.split(labels, ','));
        }
      }
    }
  
    return result;
  }

  /**
   * Validate a data stream against schematron and XML schema.
   *
   * @param format       base name of the schema and schematron directories
   * @param data         the data to validate
   * @param file         the file to store errors and information about
   * @param failIfErr    whether to stop if an error is found
   * @param gpOwner      the group owner name
   * @param result       where errors will be stored
   *
   * @return false if an error is found
   */
  private static boolean validateData(String format, byte[] data, File file,
                                      boolean failIfErr,
                                      String gpOwner,
                                      UploadResult result) {
    if (format == null) return true;

    SiteXTemplateLoader loader = new SiteXTemplateLoader(null, gpOwner, format);
    String validate_errors = null;

    // Find Schema to validate against
    String schema_path;
    try {
      schema_path = loader.getTemplatePath("InsertXLink/Schema/"+format+".xsd");
    } catch (XTemplateException dbe) {
      try {
        String capitalized = String.valueOf(format.charAt(0)).toUpperCase() + format.substring(1);
        schema_path = loader.getTemplatePath("InsertXLink/Schema/"+capitalized+".xsd");
      } catch (XTemplateException e) { schema_path = null; }
    }

    // Validate the schema
    if (schema_path != null) {
      try {
        validate_errors = XMLHelpers.validateXmlFileWithSchema(new ByteArrayInputStream(data), schema_path, null);
      } catch (SAXException e) {
        validate_errors = "Error when validating file "+file.getName()+": "+e.getMessage();
        if (failIfErr) {
          result.setValidationError(file.getAbsolutePath(), validate_errors);
          return false;
        }
      } catch (IOException e) {
        validate_errors = "I/O Error when validating file "+file.getName()+": "+e.getMessage();
        if (failIfErr) {
          result.setValidationError(file.getAbsolutePath(), validate_errors);
          return false;
        }
      }
    }
    if (validate_errors != null && validate_errors.length() > 0) {
      result.setValidationError(file.getAbsolutePath(), validate_errors);
      return !failIfErr;
    }

    // Validate the schematron
    // Find schematron to validate against
    String schematron_path;
    try {
      schematron_path = loader.getTemplatePath("InsertXLink/Schematron/"+format+".sch");
    } catch (XTemplateException dbe) { schematron_path = null; }

    if (schematron_path != null) {
      try {
        validate_errors = XMLHelpers.validateXmlFileWithSchematron(new ByteArrayInputStream(data), schematron_path);
      } catch (TransformerException e) {
        validate_errors = "Error when validating file "+file.getName()+": "+e.getMessage();
        if (failIfErr) {
          result.setValidationError(file.getAbsolutePath(), validate_errors);
          return false;
        }
      } catch (IOException e) {
        validate_errors = "I/O Error when validating file "+file.getName()+": "+e.getMessage();
        if (failIfErr) {
          result.setValidationError(file.getAbsolutePath(), validate_errors);
          return false;
        }
      }
    }
    // Validate Warnings
    if (schema_path == null && schematron_path == null) {
      result.setValidationWarning(file.getAbsolutePath(),
                                  "File "+file.getName()+" was not validated because no schema could be found.");
    }
    // If validate errors then error
    if (validate_errors != null && validate_errors.length() > 0) {
      result.setValidationError(file.getAbsolutePath(), validate_errors);
      return !failIfErr;
    }
    return true;
  }

  /**
   * Unzip the contents of a zipfile into a directory.
   * The contents will go straight into the directory (same file hierachy as in the zipfile).
   *
   * @param zipFile   the zipfile to unpack
   * @param baseDir   the directory where to extract the files
   * @param overwrite true to rewrite files with the same filename
   * @param validate  true to validate unzipped file
   * @param failOnError if false, don't stop validation at the first error
   * @param gpOwner the group owner name used to find schemas
   * @param result    the upload metadata of the zip file
   *
   * @return true if it worked, false otherwise
   *
   * @throws IOException if Java cannot open the invalid zip (file is broken)
   */
  private static boolean unzipContents(File zipFile, File baseDir,
                                       boolean overwrite,
                                       boolean validate,
                                       boolean failOnError,
                                       String gpOwner,
                                       UploadResult result)
    throws IOException {

    ZipFile zip = new ZipFile(zipFile);
    try {
      // If overwrite is not set, check zipfile for files and fail on existing unzipped file
      Enumeration<?> entries = zip.entries();
      while (!overwrite && entries.hasMoreElements()) {
        ZipEntry entry = (ZipEntry)entries.nextElement();
        if (!entry.isDirectory()) {
          if (sanitizedFile(baseDir, entry.getName()).exists()) {
            return false;
          }
        }
      }
      String entryname;
      String name;
      // Now unzip
      entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = (ZipEntry)entries.nextElement();
        // Make sure the parent directory exists
        entryname = entry.getName();
        // Zip folders get a "/" ending
        if (entryname.endsWith("/")) entryname = entryname.substring(0, entryname.length()-1);
        name = entryname.replace('\u00ff', ' ');
        StringBuilder newentryname = new StringBuilder();
        // Attempt to unzip this file
        try {
          String base_dir = baseDir.getAbsolutePath();
          while (name.indexOf('/') != -1) {
            String dir = name.substring(0, name.indexOf('/'));
            // check for filenames
            final String newdir = RuleUtils.replaceNonFolderChars(dir);
            if(!dir.equals(newdir)){
              result.addRenamedFile(dir, newdir);
              dir = newdir;
            }
            base_dir = (new File(base_dir, dir)).getAbsolutePath();
            name = name.substring(1 + name.indexOf('/'));
            newentryname.append(dir).append('/');
          }
          final File bd = new File(base_dir);
          if (!new File(bd, name).getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
            LOGGER.error("Zip entry {} resolves outside the upload directory", entryname);
            continue;
          }
          if (!bd.exists() && !bd.mkdirs()) {
            LOGGER.error("Failed to create unzipped parent directory {}", base_dir);
          }
          else {
            // User informations for document.xml (in case file is renamed)
            String usertitle = null;
            if (entry.isDirectory()) {
              // create directory
              final String newname = RuleUtils.replaceNonFolderChars(name);
              if(!name.equals(newname)){
                result.addRenamedFile(name, newname);
                usertitle = name;
                name = newname;
              }
              newentryname.append(name);
              File new_file = new File(base_dir, name);
              if (new_file.exists()) {
                result.addUnindexFile(new_file.getAbsolutePath());
              } else if (!new_file.mkdir()) {
                LOGGER.error("Failed to create unzipped directory {}", name);
                continue;
              }
              result.addUnzippedFolder(newentryname.toString(), usertitle);
            } else {
              //File entries
              final String newname = RuleUtils.replaceNonFilenameChars(name);
              if(!name.equals(newname)){
                result.addRenamedFile(name, newname);
                usertitle = name;
                name = newname;
              }
              newentryname.append(name);
              File new_file = new File(base_dir, name);
              // If the file exists, it must have overwritable set (see above)
              boolean existed = new_file.exists();
              if (!existed) {
                if (!new_file.createNewFile()) {
                  LOGGER.warn("Failed to create unzipped file " + name);
                  continue;
                }
              } else {
                result.addUnindexFile(new_file.getAbsolutePath());
              }
              // Get data
              InputStream in = zip.getInputStream(entry);
              if(in == null) {
                throw new IOException("Invalid Zip file, ObvaVik cannot read the uploaded file");
              }
              ByteArrayOutputStream bos = new ByteArrayOutputStream();
              try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                  bos.write(buffer, 0, read);
                }
              } finally {
                in.close();
                bos.close();
              }
              byte [] data = bos.toByteArray();
              // Load stylesheet information
              Map<String, String> atts = URIRule.loadStylesheetProcessingInstruction(data);
              String behavior = null;
              String format   = null;
              String docid    = null;
              String labels   = null;
              if (atts != null && !atts.isEmpty()) {
                if (atts.containsKey("format")) {
                  behavior = atts.get("format") + '-' + (atts.containsKey("config")? atts.get("config") : "") + '-';
                  behavior += (atts.containsKey("css")? atts.get("css") : "");
                  String [] beh = Strings.split(behavior, '-');
                  if (beh != null && beh.length > 0) format = beh[0];
                }
                docid = atts.get("docid");
                labels = atts.get("labels");
                if (atts.containsKey("title")) usertitle = atts.get("title");
              }
              // Validate before storing
              if (validate && name.toLowerCase().endsWith(".xml") && 
                  !validateData(format, data, new_file, failOnError, gpOwner, result)) {
                if (!existed && !new_file.delete()) {
                  LOGGER.warn("Failed to delete invalid unzipped file {}", name);
                }
                return true;
              }
              // Save the file
              FileOutputStream f_out = new FileOutputStream(new_file);
              try {
                BufferedOutputStream out = new BufferedOutputStream(f_out, 1024);
                out.write(data);
                out.close();
              } finally {
                f_out.close();
              }
              data = null;
              // Add to the list
              result.addUnzippedFile(newentryname.toString(), usertitle, behavior, docid, labels == null? null : Strings.split(labels, ','));
            }
          }
        } catch (IOException ex) {
          LOGGER.error("Failed to unzip entry {}", name, ex);
        }
      }
      return true;
    } finally {
      zip.close();
    }
  }

  /**
   * Returns the file a zip entry is extracted to, using the same name changes as the extraction.
   */
  private static File sanitizedFile(File baseDir, String entryName) {
    String name = entryName.replace('\u00ff', ' ');
    File dir = baseDir;
    int slash;
    while ((slash = name.indexOf('/')) != -1) {
      dir = new File(dir, RuleUtils.replaceNonFolderChars(name.substring(0, slash)));
      name = name.substring(slash + 1);
    }
    return new File(dir, RuleUtils.replaceNonFilenameChars(name));
  }

}
