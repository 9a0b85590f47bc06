package com.ixsadex.apollo.experiment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.pipeline.query.QueryStagesTest;
import com.ixsadex.apollo.resources.ExperimentResource;

import java.util.Collections;

import org.junit.Test;

/**
 * Starting an experiment's metric jobs and recomputing its metrics (POST /experiments/{id}/job, PUT
 * /experiments/{id}/metrics) need the "fusion.ai" capability: without a licence both are refused with 403 before
 * the experiment is looked up; a negative wait is refused with 400 even before that.
 */
public class ExperimentResourceLicenceTest {

  @Test
  public void unlicensedInstallCannotRunExperimentJobs() throws Exception {
    LicenseManager unlicensed = QueryStagesTest.unlicensed();
    ExperimentManager manager = new ExperimentManager(null, ObjectMapperFactory.create(), null, null, null,
        Collections.emptyMap(), null, null, null, null, new DefaultExecutorComponent(new MetricRegistry()));
    ExperimentResource resource = new ExperimentResource(null, null, null, ObjectMapperFactory.create(), manager, null, unlicensed);

    try {
      resource.startJob("colors", IfMatchHeader.DEFAULT);
      fail("an unlicensed start must be refused");
    } catch (RESTError e) {
      assertEquals(403, e.getHttpStatus());
    }
    try {
      resource.recompute("colors", true, 10);
      fail("an unlicensed recompute must be refused");
    } catch (RESTError e) {
      assertEquals(403, e.getHttpStatus());
    }
    try {
      resource.recompute("colors", true, -5);
      fail("a negative wait must be refused");
    } catch (RESTError e) {
      assertEquals(400, e.getHttpStatus());
    }
  }
}
