/*
 * Turns a query request into a Solr more-like-this request in one of two modes, chosen by
 * useQueryParser. In query-parser mode it replaces q with an {!mlt} local-params query built from
 * the configured fields, tuning options and the document id taken from the request. Otherwise it
 * sets mlt=true and adds mlt.* parameters for the MoreLikeThis component. That mode also sends
 * count and match options, which the parser mode does not use. Optional integer and boolean
 * settings are added only when configured.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.query.config.MoreLikeThisStageConfig;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "more-like-this")
public class MoreLikeThisQueryStage extends QueryStage<MoreLikeThisStageConfig> {
   private static boolean USE_QUERY_PIPELINE = true;
   private final static Logger LOG = LoggerFactory.getLogger(MoreLikeThisQueryStage.class);
   /**
    * Field initializers run right after super(params) returns, so the configuration is read once
    * here and both modes use this reference.
    */
   private final MoreLikeThisStageConfig configuration = getConfiguration();
   @Inject
   public MoreLikeThisQueryStage(@Assisted StageAssistFactoryParams params) {
      super(params);
   }

   /**
    * Appends a space-led key=value pair to the local-params string; for example, value 2 with type
    * mintf adds ' mintf=2', and a null value adds nothing.
    */
   public static void addToQueryStringIfNotNull(StringBuilder query, Integer value, String type){
      if (value != null){
         query.append(" " + type + "=");
         query.append(value.toString());
      }
   }

   /**
    * Request-parameter counterpart of the method above: a null value leaves the request unchanged,
    * otherwise its decimal string is added under type.
    */
   public static void addToQueryParamsIfNotNull(QueryRequestAndResponse message, Integer value, String type){
      if (value != null) {
         message.request.addParam(type, value.toString());
      }
   }


   //Builds an {!mlt} query parser query

   public QueryRequestAndResponse processMoreLikeThisQueryParser(QueryRequestAndResponse message, Context context) throws Exception
   {
      // Default id field, used when the configuration names none.
      String docIdFieldName = "id";
      StringBuilder qfString = new StringBuilder();
      StringBuilder q = new StringBuilder().append("{!mlt ");

      //Getting the docIdFieldName
      if (configuration.getdocId() != null) {
         docIdFieldName = configuration.getdocId();
      }

      //Checking if the ID is null for the document we are looking up
      //Checking if we have an idFieldName
      if (message.request.getParam(docIdFieldName) == null){
         LOG.debug("We have no id, or no idFieldName!");
         throw new IllegalStateException("Cannot find the id");
      }else if (docIdFieldName == null){
         LOG.debug("We have no docIdFieldName!");
         throw new IllegalStateException("We have no docIdFieldName");
      }


   //Grabbing the docID string from the request params, stripping its first and last character
      String docId = message.request.getParam(docIdFieldName).toString();
      // Drops the first and last character of the value's string form, so [doc1] becomes doc1; a
      // form shorter than two characters makes substring throw.
      String docIdFromFieldName = docId.substring(1, docId.length() - 1);

   if (docId == null){
      LOG.debug("We have no docId");
      throw new IllegalStateException("We have no docId coming from the field name " + docIdFieldName);
   }


      //Adding fields to the qf param
     for (String fieldConfig : configuration.getMoreLikeThisFields()) {
         qfString.append(fieldConfig + ",");
      }
      if(qfString.toString().equals("")){
         qfString.append("body");
      }
   LOG.debug("The fields we are adding are as follows" + qfString);




      /* The query we are building:
         {!mlt qf=field1,field2, mintf=... boost=...}docId

          The optional parameters are only added when configured */

     //beginning of the query string
      q.append("qf=");
      q.append(qfString);
      // With fields title and body, mintf 2 and boost true, the finished query is {!mlt
      // qf=title,body, mintf=2 boost=true}doc1.
      addToQueryStringIfNotNull(q, configuration.getMintf(), "mintf");
      addToQueryStringIfNotNull(q, configuration.getMindf(), "mindf");
      addToQueryStringIfNotNull(q, configuration.getMaxdf(), "maxdf");
      addToQueryStringIfNotNull(q, configuration.getMinwl(), "minwl");
      addToQueryStringIfNotNull(q, configuration.getMaxwl(), "maxwl");
      addToQueryStringIfNotNull(q, configuration.getMaxqt(), "maxqt");
      addToQueryStringIfNotNull(q, configuration.getMaxntp(), "maxntp");
      if(configuration.getBoost() != null){
         Boolean boost = configuration.getBoost();
         q.append(" boost=");
         q.append(boost.toString());
      }
      q.append("}");
      q.append(docIdFromFieldName);

      message.request.putSingleParam("q", q.toString());
      return message;
   }

   //Adds the MoreLikeThis component parameters to the request
   public static void addMoreLikeThisParametersToRequest(Request req, String mltConfig) {
      req.addParam("mlt.fl", mltConfig);
   }

   public QueryRequestAndResponse processMoreLikeThis(QueryRequestAndResponse message, Context context) throws Exception
   {
      // Enables the MoreLikeThis component on this request; the mlt.* tuning parameters below take
      // effect only when it is on.
      message.request.putSingleParam("mlt", "true");

      LOG.info("This is in the processMoreLikeThis");
      //Adding optional fields
      addToQueryParamsIfNotNull(message, configuration.getCount(), "mlt.count");
      addToQueryParamsIfNotNull(message, configuration.getMintf(), "mlt.mintf");
      addToQueryParamsIfNotNull(message, configuration.getMindf(), "mlt.mindf");
      addToQueryParamsIfNotNull(message, configuration.getMaxdf(), "mlt.maxdf");
      addToQueryParamsIfNotNull(message, configuration.getMinwl(), "mlt.minwl");
      addToQueryParamsIfNotNull(message, configuration.getMaxwl(), "mlt.maxwl");
      addToQueryParamsIfNotNull(message, configuration.getMaxqt(), "mlt.maxqt");
      addToQueryParamsIfNotNull(message, configuration.getMaxntp(), "mlt.maxntp");
      if (configuration.getBoost() != null) {
         message.request.addParam("mlt.boost",configuration.getBoost().toString());
      }
      if (configuration.getMatchInclude() != null) {
         message.request.addParam("mlt.match.include", configuration.getMatchInclude().toString());
      }
      if (configuration.getMatchOffset() != null) {
         message.request.addParam("mlt.match.offset", configuration.getMatchOffset().toString());
      }
      if (configuration.getInterestingTerms() != null) {
         message.request.addParam("mlt.interestingTerms", configuration.getInterestingTerms());
      }
      for (String fieldConfig : configuration.getMoreLikeThisFields()){
         addMoreLikeThisParametersToRequest(message.request, fieldConfig);
      }
      return message;
   }


   @Override
   public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
      Boolean useQueryParser = configuration.getUseQueryParser();
      // The Boolean is unboxed, so the useQueryParser setting must be present; true builds the
      // {!mlt} query, false sets the component parameters.
      if (useQueryParser) {
         LOG.debug("going through the query parser!");
         return processMoreLikeThisQueryParser(message, context);
      } else {
         LOG.debug("not using the query parser!");
         return processMoreLikeThis(message, context);
      }
   }
}
