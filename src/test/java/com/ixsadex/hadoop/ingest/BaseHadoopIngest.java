package com.ixsadex.hadoop.ingest;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.hadoop.io.PipelineDocumentWritable;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.KeyValueTextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * A job jar's ingest job as the Hadoop connector runs it ({@code hadoop jar <jar> <class>
 * -Ddatasource=.. <args> -c <collection>}): each "id TAB text" line of the input (-i) becomes a
 * {@link PipelineDocumentWritable} in the sequence files of the output (-o), counted under the
 * counters the connector reads; the job id goes to stdout, where the connector picks it up.
 */
public class BaseHadoopIngest extends Configured implements Tool {

  public enum Counters { DOCS_ADDED, DOCS_CONVERT_FAILED }

  public static class IngestMapper extends Mapper<Text, Text, Text, PipelineDocumentWritable> {
    @Override
    protected void map(Text id, Text body, Context context) throws IOException, InterruptedException {
      PipelineDocument doc = new PipelineDocument(id.toString());
      doc.addField("body", body.toString());
      doc.addField("datasource", context.getConfiguration().get("datasource"));
      doc.addField("collection", context.getConfiguration().get("collection"));
      context.write(id, new PipelineDocumentWritable(doc));
      context.getCounter(Counters.DOCS_ADDED).increment(1L);
    }
  }

  @Override
  public int run(String[] args) throws Exception {
    Job job = Job.getInstance(getConf(), "ingest " + getConf().get("datasource"));
    for (int i = 0; i + 1 < args.length; i += 2) {
      if ("-i".equals(args[i])) {
        FileInputFormat.addInputPath(job, new Path(args[i + 1]));
      } else if ("-o".equals(args[i])) {
        FileOutputFormat.setOutputPath(job, new Path(args[i + 1]));
      } else if ("-c".equals(args[i])) {
        job.getConfiguration().set("collection", args[i + 1]);
      }
    }
    job.setJarByClass(BaseHadoopIngest.class);
    job.setInputFormatClass(KeyValueTextInputFormat.class);
    job.setMapperClass(IngestMapper.class);
    job.setNumReduceTasks(0);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(PipelineDocumentWritable.class);
    job.setOutputFormatClass(SequenceFileOutputFormat.class);
    job.submit();
    System.out.println("Running job " + job.getJobID());
    return job.waitForCompletion(false) ? 0 : 1;
  }

  public static void main(String[] args) throws Exception {
    System.exit(ToolRunner.run(new BaseHadoopIngest(), args));
  }
}
