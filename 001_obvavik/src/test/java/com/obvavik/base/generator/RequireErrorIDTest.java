package com.obvavik.base.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.model.Member;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * The checks the generator framework makes around a generator: required request data, and an
 * error set with a message only still being reported as an error.
 */
public class RequireErrorIDTest {

  @Test
  public void missingRequiredParameterIsReported() {
    Request req = new Request();
    Generator g = new FactoryGenerator();
    assertSame(RequireErrorID.DATABASE_REQUIRED, RequireErrorID.check(g, req));
    req.setDatabase(null);
    req.putParameters(Collections.singletonMap("name", ""));
    // the database is checked first; with none required (below) the empty parameter is found
    assertSame(RequireErrorID.PARAMETER_REQUIRED, RequireErrorID.check(new NameGenerator(), req));
    req.putParameters(Collections.singletonMap("name", "x"));
    assertNull(RequireErrorID.check(new NameGenerator(), req));
  }

  @Test
  public void factoryMakesOneInitialisedInstance() {
    GeneratorFactory factory = new GeneratorFactory();
    Generator g = factory.getInstance(FactoryGenerator.class.getName());
    assertSame(g, factory.getInstance(FactoryGenerator.class.getName()));
    assertEquals(1, ((FactoryGenerator) g).inits);
  }

  @Test
  public void messageOnlyErrorIsAnError() {
    Response res = new Response();
    assertSame(GeneratorStatus.OK, res.getStatus());
    res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date");
    assertSame(FrameworkErrorID.GENERATOR_ERROR, res.getErrorID());
    assertEquals("Unparseable date", res.getMessage());
    assertEquals(400, res.getStatus().toHttpCode());
  }

  /** Needs a database. */
  @Requires(database = true, parameters = "name")
  public static final class FactoryGenerator implements Generator, Initializable {
    int inits = 0;

    @Override
    public void init() {
      this.inits++;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void process(GeneratorRequest req, GeneratorResponse res) {
      throw new AssertionError("not run");
    }
  }

  /** Needs a parameter. */
  @Requires(parameters = { "name" })
  static final class NameGenerator implements Generator {
    @Override
    public void process(GeneratorRequest req, GeneratorResponse res) {
    }
  }

  private static final class Request extends GeneratorRequestBase {
    @Override public Member getAuthenticatedMember() { return null; }
    @Override public HttpServletRequest getHttpServletRequest() { return null; }
    @Override public String getHeader(String name) { return null; }
    @Override public String getContent() { return null; }
    @Override public byte[] getData() { return new byte[0]; }
    @Override public OutputType getOutputType() { return OutputType.XML; }
    @Override public int getTimezone() { return 0; }
  }

  private static final class Response extends GeneratorResponseBase {
    private final PrintWriter out = new PrintWriter(new StringWriter());
    @Override public PrintWriter getPrinter() { return this.out; }
    @Override public XMLWriter getXMLWriter() { return new XMLWriterImpl(this.out); }
    @Override public UniversalPrinter getUniversalWriter() { return UniversalPrinter.newWriter(this.out, OutputType.XML); }
  }

}
