/*
 * Builds the configuration schema and validation rules for a Hadoop-cluster connector type, and
 * subclasses supply only a display title. addConnectorSpecificSchema adds three required string
 * settings and an optional Kerberos group to the inherited schema. It defaults the job jar to a
 * file name found on disk. validate extends the inherited checks with a reachability hook and
 * Kerberos field checks. Both can be turned off with the verify_access property.
 */
package com.ixsadex.connectors.hadoop;

import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.utils.StringUtils;

import java.io.File;
import java.util.List;

public class HadoopType extends DataSourceType{
    /**
     * These keys are both the schema property names and the lookup keys read from the DataSource
     * in validate; the five KINIT keys make up the Kerberos group.
     */
    public static final String HADOOP_HOME = "hadoop_home";
    public static final String JOB_JAR = "job_jar";
    public static final String JOB_JAR_ARGS = "job_jar_args";
    public static final String RUN_KINIT = "run_kinit";
    public static final String KINIT_CMD = "kinit_cmd";
    public static final String KINIT_USER = "kinit_user";
    public static final String KINIT_KEYTAB = "kinit_keytab";
    public static final String KINIT_CACHE = "kinit_cache";

    /**
     * Reachable from subclasses and this package; the three concrete types pass only a title,
     * keeping the shared name and description fixed.
     */
    protected HadoopType(String title) {
        super("Hadoop cluster", "Connector for using a Hadoop cluster to process documents and forward " +
                "them to Solr for indexing. This uses a Hadoop job jar to pass arguments to Hadoop for processing " +
                "with MapReduce.", title);
    }

    @Override
    protected void addConnectorSpecificSchema(){
        // Only these three are required; the Kerberos settings stay optional in the schema and are
        // checked in validate only when run_kinit is true.
        schema.withRequired(new String[]{HADOOP_HOME, JOB_JAR, JOB_JAR_ARGS});
        schema.withProperty(HADOOP_HOME, StringType.create()
                .withTitle("Hadoop home")
                .withDescription("Path to the Hadoop home directory where $HADOOP_HOME/bin/hadoop can be found. The " +
                        "connector requires access to either a full Hadoop installation, or a Hadoop client " +
                        "provided by your Hadoop distribution that has been configured to access the Hadoop " +
                        "installation.")
                .withMinLength(1));

        schema.withProperty(JOB_JAR, StringType.create()
                .withTitle("Job Jar")
                .withDefaultValue(getJobJar())
                .withDescription("Path and name of the Hadoop job jar. Unless you are using a custom job jar, the " +
                        "default provided by Fusion is preferred.")
                .withMinLength(1));

        schema.withProperty(JOB_JAR_ARGS, StringType.create()
                .withTitle("Job JAR args")
                .withDescription("Job Jar arguments, including the IngestMapper and other parameters for the " +
                        "Hadoop job.")
                .withMinLength(1)
                .withHints(new String[]{"lengthy"}));

        schema.withProperty(RUN_KINIT, BooleanType.create()
                .withTitle("Run 'kinit'")
                .withDescription("If your Hadoop installation requires job requests to authenticate with Kerberos, " +
                        "this option will allow Fusion to run 'kinit' to get a valid ticket.")
                .withDefaultValue(false));

        schema.withProperty(KINIT_CMD, StringType.create()
                .withTitle("'kinit' command")
                .withDescription("Full path to the 'kinit' binary.")
                .withDefaultValue("kinit"));

        // The empty defaults here and below fail the non-blank checks in validate, so turning on
        // run_kinit without filling user, keytab and cache yields three errors.
        schema.withProperty(KINIT_USER, StringType.create()
                .withTitle("'kerberos' principal")
                .withDescription("Kerberos principal name, i.e., username@YOUR-REALM.COM")
                .withDefaultValue(""));

        schema.withProperty(KINIT_KEYTAB, StringType.create()
                .withTitle("'kerberos' keytab")
                .withDescription("Full path to the Kerberos keytab file.")
                .withDefaultValue(""));

        schema.withProperty(KINIT_CACHE, StringType.create()
                .withTitle("'kerberos' cache")
                .withDescription("Full path of 'kerberos' cache. If this path does not exist, it will be created.")
                .withDefaultValue(""));

        schema.withPropertyGroup("Kerberos Authentication", RUN_KINIT, KINIT_CMD, KINIT_USER, KINIT_KEYTAB, KINIT_CACHE);

    }

    @Override
    public List<ValidationError> validate(DataSource ds) {
        List<ValidationError> errors = super.validate(ds);
        // Checks run when verify_access is absent or StringUtils.getBoolean reads it as true; for
        // example, verify_access set to false returns only the inherited errors.
        if (ds.getProperty("verify_access") == null || StringUtils.getBoolean(ds.getProperty("verify_access"))) {
            // Reachability is tried only when inherited validation found nothing, while the
            // Kerberos checks below run regardless of earlier errors.
            if (errors.isEmpty())
                reachabilityCheck(ds, errors);
            boolean runKinit = ds.getBoolean(RUN_KINIT);
            if(runKinit){
                String kinitCmd = ds.getString(KINIT_CMD);
                String kinitUser = ds.getString(KINIT_USER);
                String kinitKeytab = ds.getString(KINIT_KEYTAB);
                String kinitCache = ds.getString(KINIT_CACHE);
                // Because of trim, a whitespace-only value such as "  " counts as missing, the
                // same as null.
                if(kinitCmd == null || kinitCmd.trim().isEmpty()){
                    errors.add(new ValidationError("", "", "Add full path of the 'kinit' binary"));
                }
                if(kinitUser == null || kinitUser.trim().isEmpty()){
                    errors.add(new ValidationError("", "", "Kerberos username can not be empty"));
                }
                if(kinitKeytab == null || kinitKeytab.trim().isEmpty()){
                    errors.add(new ValidationError("", "", "Kerberos keytab can not be empty"));
                }
                if(kinitCache == null || kinitCache.trim().isEmpty()){
                    errors.add(new ValidationError("", "", "Kerberos cache can not be empty"));
                }
            }
        }
        return errors;
    }

    protected void reachabilityCheck(DataSource ds, List<ValidationError> errors) {
        //Something should be done to do a reachability check for Hadoop
        //Should look for a way to get Hadoop status
    }

    /**
     * Returns the name, not the full path, of the first entry whose name starts with the prefix,
     * in whatever order listFiles gives, which File does not define; returns an empty string if
     * the directory is missing, is not a directory, or has no match.
     */
    private static String getJobJar(){
        String hadoopJobName = "";
        File hadoopDir = new File(HadoopConstants.CONNECTORS_HADOOP_JOB_DIR);
        if(hadoopDir.exists() && hadoopDir.isDirectory()){
            for(File hadoopJob : hadoopDir.listFiles()){
                if(hadoopJob.getName().startsWith("ixsadex-hadoop-job")){
                    hadoopJobName = hadoopJob.getName();
                    break;
                }
            }
        }
        return hadoopJobName;
    }
}
