/*
 * Builds a report handler for a report option. The option supplies a model class, created through
 * its no-argument constructor and given the title and group URL from the parameters. It also
 * supplies a handler class, whose first public constructor is called with that model and the
 * parameters. The string overload resolves the name through Option.get and delegates.
 */
package com.obvavik.xml.v2.handler;

import com.obvavik.xml.usage.v2.handler.ReportHandler;
import com.obvavik.xml.usage.v2.model.ReportDataModel;
import com.obvavik.xml.v2.Option;
import com.obvavik.xml.v2.Parameters;

import java.lang.reflect.InvocationTargetException;

/**
 * Creates report handlers for a report option.
 */
public class HandlerFactory {

  public static ReportHandler<? extends ReportDataModel> getHandler(String option,
      Parameters parameters) throws InstantiationException, IllegalAccessException,
      IllegalArgumentException, InvocationTargetException, SecurityException {

    return HandlerFactory.getHandler(Option.get(option), parameters);

  }

  /**
   * A null option is rejected with IllegalArgumentException. The handler class's first returned
   * public constructor must accept (model, parameters), or newInstance throws
   * IllegalArgumentException.
   */
  public static ReportHandler<? extends ReportDataModel> getHandler(Option option,
      Parameters parameters) throws InstantiationException, IllegalAccessException,
      IllegalArgumentException, InvocationTargetException, SecurityException {

    ReportHandler<? extends ReportDataModel> handler = null;

    // Validate option
    if (option == null)
      throw new IllegalArgumentException("Option is not valid: " + option);

    // Get model
    ReportDataModel model = option.getModel().newInstance();

    // Set model's parameters
    model.setTitle(parameters.getTitle());
    model.setGroupURL(parameters.getGroupURL());

    // Create handler
    handler = (ReportHandler<? extends ReportDataModel>) option.getHandler().getConstructors()[0]
        .newInstance(model, parameters);

    return handler;
  }

}
