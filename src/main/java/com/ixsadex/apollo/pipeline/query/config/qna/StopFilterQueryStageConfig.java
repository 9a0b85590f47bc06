/*
 * Holds the settings for a query stage that removes stop words from a request parameter: the
 * parameter name and a comma-delimited list of words. Jackson builds the immutable object through
 * the @JsonCreator constructor and writes it back through the getters, using the same key
 * constants. The list is kept as one raw String; nothing here splits, trims or lower-cases it, so
 * that work is left to whatever reads getStopWords.
 */
package com.ixsadex.apollo.pipeline.query.config.qna;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@JsonTypeName(value = StopFilterQueryStageConfig.TYPE)
@Annotations.Schema(type = StopFilterQueryStageConfig.TYPE,
        title = "Filter Stop Words",
        description = "Filter stop words from query",
        category = "Advanced", categoryPriority = 2
)
public class StopFilterQueryStageConfig extends StageConfig {
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "stop-filter-query-stage";

    public static final String ID = "id";
    public static final String INPUT_PARAMETER = "inputParam";
    public static final String STOP_WORDS = "stopWords";

    public static final String DEFAULT_STOP_WORDS = "a,about,actual,actually,am,an,and,answer,any,anyone,anything,anyway,are,ask,asked," +
            "asking,at,away,based,basically,be,been,being,btw,by,can,consider,considered,could,did,do,does,doing,done,especially," +
            "essentially,etc,feel,find,for,found,from,generally,get,getting,give,given,giving,go,goes,gone,got,guess,had,happen," +
            "happened,happening,has,have,having,he,hello,help,hence,her,here,hers,hey,him,his,hope,hoped,however,i,I'd,i'm,'m,'ll,'d," +
            "ie,if,im,in,into,is,it,its,just,keeping,kept,knew,know,let,like,likely,list,look,looked,looking,makes,making,maybe,me," +
            "mention,mentioned,might,mind,much,my,need,needed,of,off,on,onto,otherwise,our,ours,out,perhaps,please,possible," +
            "possibly,pretty,probably,provide,provided,question,quite,rather,really,regard,regarding,relatively,said,saw,say," +
            "saying,search,searching,see,seeing,seem,seemed,seeming,seems,seen,select,she,should,show,simply,so,some,somehow," +
            "something,specifically,still,such,suggest,suggested,sure,take,taken,taking,tell,thank,thanks,that,the,their,them," +
            "then,there,thereby,therefore,therein,these,they,thing,think,thinking,this,those,though,thought,through,throughout," +
            "thru,thus,to,too,took,totally,toward,towards,tried,try,trying,up,upon,us,use,used,using,usually,very,via,want," +
            "wanted,was,we,went,were,what,will,wish,wished,with,within,wonder,wondering,would,yet,you,your,yours";

    /**
     * Marked required with a default of "q" for schema consumers only. The constructor does not
     * enforce either, so a missing inputParam arrives as null.
     */
    @Annotations.SchemaProperty(title = "Input parameter to filter",
            description = "Input parameter to filter",
            name = INPUT_PARAMETER,
            defaultValue = "q",
            required = true
    )
    @Annotations.StringProperty(minLength=1)
    private final String inputParam;

    /**
     * The default list is supplied only through the schema. If JSON omits stopWords, the
     * constructor stores null, not DEFAULT_STOP_WORDS.
     */
    @Annotations.SchemaProperty(title = "Words to filter",
            description = "Comma delimited list of words to filter",
            name = STOP_WORDS,
            defaultValue = DEFAULT_STOP_WORDS,
            hints = "lengthy",
            required = true
    )
    @Annotations.StringProperty(minLength=1)
    private final String stopWords;

    /**
     * Stores both values exactly as given: no null checks, no trimming and no fallback to the
     * defaults declared on the fields.
     */
    @JsonCreator
    public StopFilterQueryStageConfig(@JsonProperty(ID) String id,
                                      @JsonProperty(INPUT_PARAMETER) String inputParam,
                                      @JsonProperty(STOP_WORDS) String stopWords) {
        super(id);
        this.inputParam = inputParam;
        this.stopWords = stopWords;
    }

    @JsonProperty(INPUT_PARAMETER)
    public String getInputParam() {
        return inputParam;
    }

    @JsonProperty(STOP_WORDS)
    public String getStopWords() {
        return stopWords;
    }
}
