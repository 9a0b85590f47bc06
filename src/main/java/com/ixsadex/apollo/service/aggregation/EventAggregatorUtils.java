/*
 * Converts between arbitrary Spark RDD elements, Aggregatable documents and DataFrames. toDF turns
 * each element into a MapAggregatable through toAggregatable, infers a schema from a small sample
 * with inferSchema, and builds rows that fit it with toRows. fromDF, fromRDD and fromJavaRDD go
 * the other way, flattening rows, maps, tuples and plain objects into Aggregatable documents.
 * splitByTag filters one Aggregatable RDD into two by a field or a field:value tag. The only
 * shared state is a static Jackson mapper, which toAggregatable uses for objects that match none
 * of its other cases.
 */
package com.ixsadex.apollo.service.aggregation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregatableUtils;
import com.ixsadex.apollo.aggregation.MapAggregatable;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.util.DateUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaRDDLike;
import org.apache.spark.api.java.JavaSparkContext$;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;
import scala.collection.Iterator;
import scala.collection.JavaConverters$;

public class EventAggregatorUtils {
    private static final Logger LOG = LoggerFactory.getLogger(EventAggregatorUtils.class);

    /**
     * Used only by the last branch of toAggregatable to turn beans and other unrecognised objects
     * into a Map whose entries become document fields.
     */
    private static ObjectMapper mapper = ObjectMapperFactory.create();
    /**
     * Converts an rdd into a {@link Dataset}, inferring the schema from the data inside the rdd.
     *
     * @param rdd the rdd to convert
     * @param sql sql context to create the dataframe
     * @return a dataframe inferring the schema from the data inside the rdd
     */
    public static Dataset<Row> toDF(JavaRDDLike rdd,
                                                    SQLContext sql) {

        // first convert to map to normalize fields and subdocs
        JavaRDD<Map> mapRdd = rdd.map(new Function<Object, Map>() {
            @Override
            public Map call(Object v1) throws Exception {
                MapAggregatable res = new MapAggregatable();
                // Routing every element through toAggregatable makes tuples, rows, beans and maps
                // all end up as flat field maps, so inferSchema and toRows only ever see Map
                // values.
                toAggregatable(v1, res);
                return res.asMap(true);
            }
        });
        // inferSchema samples only the first rows, so a key that first appears later gets no
        // column, and toRows then drops its values.
        StructType schema = inferSchema(mapRdd);
        JavaRDD<Row> rows = toRows(schema, mapRdd);
        return sql.applySchema(rows, schema);
    }

    /**
     * Builds one Row per map, with values placed in the schema's field order; a key missing from
     * the map leaves that slot null. Collections become Object[], Dates become Timestamps and
     * Numbers are coerced to the column's numeric type, so the values match the types that
     * inferSchema chose.
     */
    public static JavaRDD<Row> toRows(StructType schema, JavaRDD<Map> rdd) {
        // fields and structFields share indexes, so fields[f] names the column whose type is
        // structFields[f]; the anonymous function captures both arrays.
        final String[] fields = schema.fieldNames();
        final StructField[] structFields = schema.fields();
        return rdd.map(new Function<Map, Row>() {
            @Override
            public Row call(Map v1) throws Exception {
                Object[] vals = new Object[fields.length];
                for (int f=0; f < fields.length; f++) {
                    Object fieldValue = v1.get(fields[f]);
                    if (fieldValue != null) {
                        if (fieldValue instanceof Collection) {
                            vals[f] = ((Collection) fieldValue).toArray();
                        } else if (fieldValue instanceof Date) {
                            vals[f] = new Timestamp(((Date) fieldValue).getTime());
                        } else if (fieldValue instanceof Number) {
                            vals[f] = toColumnNumber((Number) fieldValue, structFields[f].dataType());
                        } else {
                            vals[f] = fieldValue;
                        }
                        // Runs after the conversion above, so a scalar in an array column is
                        // wrapped; for example the value "x" in an array<string> column becomes
                        // Object[]{"x"}, while a List is already an array and is left alone.
                        if (structFields[f].dataType() instanceof ArrayType && !vals[f].getClass().isArray()) {
                            vals[f] = new Object[]{vals[f]};
                        }
                    }
                }
                return RowFactory.create(vals);
            }
        });
    }

    /**
     * Coerces a number to the column's numeric type; for example Integer 3 in a LongType column
     * becomes 3L, and Long 7 in a DoubleType column becomes 7.0. For any non-numeric column type
     * the number is returned unchanged.
     */
    private static Object toColumnNumber(Number n, DataType type) {
        if (DataTypes.IntegerType.equals(type)) return n.intValue();
        if (DataTypes.LongType.equals(type)) return n.longValue();
        if (DataTypes.FloatType.equals(type)) return n.floatValue();
        if (DataTypes.DoubleType.equals(type)) return n.doubleValue();
        return n;
    }

    /**
     * Picks a common type for two differing numeric types: two integral types give LongType
     * (Integer with Long gives Long), and any other pair of numeric types gives DoubleType
     * (Integer with Float gives Double). If either type is not numeric it returns null, and the
     * caller then keeps the earlier type.
     */
    private static DataType widerNumericType(DataType a, DataType b) {
        List<DataType> integral = Arrays.asList(DataTypes.IntegerType, DataTypes.LongType);
        List<DataType> numeric = Arrays.asList(DataTypes.IntegerType, DataTypes.LongType, DataTypes.FloatType, DataTypes.DoubleType);
        if (integral.contains(a) && integral.contains(b)) return DataTypes.LongType;
        if (numeric.contains(a) && numeric.contains(b)) return DataTypes.DoubleType;
        return null;
    }

    /**
     * Derives a column type for each key from at most the first 10 maps. The first sampled value
     * sets the type, arrays and collections take the type of their first element, and later values
     * can only widen a numeric type or promote a scalar to an array. Incompatible array types
     * throw IllegalArgumentException.
     */
    public static StructType inferSchema(JavaRDD<Map> rdd) {
        Map<String,DataType> types = new HashMap<>();
        List<Map> values = rdd.take(10);
        for (Map<?, ?> map : values ) {
            for (Map.Entry<?,?> e : map.entrySet()) {
                String key = String.valueOf(e.getKey());
                Object o = e.getValue();
                boolean isArray = false;
                // Only the first element decides the element type; for example [1, "a"] is typed
                // by the Integer 1 alone.
                if (o.getClass().isArray()) {
                    isArray = true;
                    Object[] val = (Object[]) o;
                    if (val.length>0) {
                        o = val[0];
                    } else {
                        o = null;
                    }
                } else if (o instanceof Collection) {
                    isArray = true;
                    Collection<?> col = (Collection<?>) o;
                    if (col.isEmpty()) {
                        o = null;
                    } else {
                        o = col.iterator().next();
                    }
                }
                // An empty array or collection, or a null first element, tells nothing about the
                // type, so the key is left for a later sampled value to decide.
                if (o==null) continue;
                DataType type = null;
                if (o instanceof String) {
                    type = DataTypes.StringType;
                } else if (o instanceof Double) {
                    type = DataTypes.DoubleType;
                } else if (o instanceof Float) {
                    type = DataTypes.FloatType;
                } else if (o instanceof Integer) {
                    type = DataTypes.IntegerType;
                } else if (o instanceof Long) {
                    type = DataTypes.LongType;
                } else if (o instanceof Date) {
                    type = DataTypes.TimestampType;
                } else if (o instanceof Boolean) {
                    type = DataTypes.BooleanType;
                }
                DataType previousType = types.get(key);
                // No recognised class (for example a nested map): an existing type is kept,
                // otherwise the key is recorded as NullType. Once NullType is recorded, a later
                // scalar String reaches the widening branch, gets null back and leaves NullType in
                // place.
                if (type==null) {
                    if (previousType!=null) {
                        continue;
                    } else {
                        type = DataTypes.NullType;
                        types.put(key, type);
                    }
                } else if (previousType!=null) {
                    // The same scalar type seen again changes nothing.
                    if (previousType.sameType(type) && !isArray) {
                        continue;
                    } else if (previousType instanceof ArrayType) {
                        DataType elType = ((ArrayType) previousType).elementType();
                        if (!elType.sameType(type)) {
                            throw new IllegalArgumentException("previous array of"+elType+" incompatible with "+type);
                        } else {
                            continue;
                        }
                    } else if (isArray) {
                        if (previousType.sameType(type)) {
                            type = DataTypes.createArrayType(type);
                            types.put(key, type);
                            continue;
                        } else {
                            throw new IllegalArgumentException("array of"+type+" incompatible with previous type "+previousType);
                        }
                    } else {
                        // A scalar of a different numeric type widens the column; any other
                        // different type is ignored, and the first type seen stays.
                        DataType wider = widerNumericType(previousType, type);
                        if (wider != null) {
                            types.put(key, wider);
                        }
                        continue;
                    }
                } else {
                    // First type for the key; array values get an array type right away.
                    types.put(key, isArray ? DataTypes.createArrayType(type) : type);
                }
            }
        }
        // Column order follows HashMap iteration, not the order of keys in the data.
        List<StructField> listOfFields = new ArrayList<>();
        for (Map.Entry<String,DataType> e : types.entrySet()) {
            // The "id" column is marked not nullable; every other column is nullable.
            boolean nullable = !"id".equals(e.getKey());
            listOfFields.add( DataTypes.createStructField(e.getKey(), e.getValue(), nullable) );
        }
        return DataTypes.createStructType(listOfFields);
    }

    public static JavaRDD<Aggregatable> fromDF(Dataset<Row> df) {
        // fakeClassTag supplies the ClassTag that JavaRDD.fromRDD needs when the element type is
        // not known from Java.
        JavaRDD<Row> rdd = JavaRDD.fromRDD(df.rdd(), JavaSparkContext$.MODULE$.fakeClassTag());
        JavaRDD<Aggregatable> input = rdd.map(new Function<Row, Aggregatable>() {
            @Override
            public Aggregatable call(Row v1) throws Exception {
                Aggregatable res = new MapAggregatable();
                // The Object overload sends a Row to the prefix-flattening overload, so nested
                // structs become dotted field names.
                toAggregatable(v1, res);
                return res;
            }
        });
        return input;
    }

    public static JavaRDD<Aggregatable> fromRDD(RDD rdd) {
        return fromJavaRDD(JavaRDD.fromRDD(rdd, JavaSparkContext$.MODULE$.fakeClassTag()));
    }

    /**
     * Normalises any element to Aggregatable: existing Aggregatable instances are returned as they
     * are, Java maps are passed to the MapAggregatable constructor, Scala maps are first viewed as
     * Java maps, and every other element is flattened with toAggregatable.
     */
    public static JavaRDD<Aggregatable> fromJavaRDD(JavaRDD<?> rdd) {
        return rdd.map(new Function() {
            @Override
            public Aggregatable call(Object v1) throws Exception {
                if (v1 instanceof Aggregatable) {
                    return (Aggregatable) v1;
                }
                else if (v1 instanceof Map) {
                    return new MapAggregatable((Map) v1);
                }
                else if (v1 instanceof scala.collection.Map) {
                    Map<?,?> map = (Map) JavaConverters$.MODULE$.mapAsJavaMapConverter((scala.collection.Map) v1).asJava();
                    return new MapAggregatable((Map) map);
                }
                else if (v1 instanceof Row) {
                    Aggregatable res = new MapAggregatable();
                    toAggregatable((Row)v1, res);
                    return res;
                } else {
                    Aggregatable res = new MapAggregatable();
                    toAggregatable(v1, res);
                    return res;
                }
            }
        });
    }

    /**
     * Adds the fields of v1 to doc. Maps and aggregatables are copied field by field. Scalars,
     * dates and the elements of collections are added under k, which is "_" by default, or "_2"
     * for the second half of a tuple. For example Tuple2("u1", 5) gives _1="u1" and _2=5, while
     * Tuple2("u1", {a:1}) gives _1="u1" and a=1.
     */
    public static void toAggregatable(Object v1, Aggregatable doc) {
        String k = "_";
        // handle key/value tuples
        if (v1 instanceof Tuple2) {
            Tuple2 t = (Tuple2) v1;
            doc.addField("_1", t._1());
            v1 = t._2();
            k = "_2";
        }
        if (v1 instanceof Aggregatable) {
            AggregatableUtils.copy((Aggregatable)v1, doc);
            return;
        }
        else if (v1 instanceof Map) {
            AggregatableUtils.copy((Map) v1, doc);
            return;
        }
        else if (v1 instanceof scala.collection.Map) {
            // A Scala map also implements scala.collection.Iterable, so this check must come
            // before the Iterable branch or map entries would be added as tuples under k.
            Map<?,?> map = (Map) JavaConverters$.MODULE$.mapAsJavaMapConverter((scala.collection.Map) v1).asJava();
            AggregatableUtils.copy(map, doc);
        }
        else if (v1 instanceof Row) {
            toAggregatable((Row)v1, doc, null);
        }
        else if (v1 instanceof scala.collection.Iterable) {
            Iterable<?> iterable = (Iterable) JavaConverters$.MODULE$.asJavaIterableConverter((scala.collection.Iterable) v1).asJava();
            for (Object o : iterable) {
                doc.addField(k, o);
            }
        }
        else if (v1 instanceof Collection) {
            doc.addFields(k, (Collection)v1);
        }
        else if (v1.getClass().isArray()) {
            for (Object v : (Object[]) v1) {
                doc.addField(k, v);
            }
        }
        else if (v1 instanceof Date) {
            // Dates are stored in the form produced by DateUtils.solrFormat, not as Date objects;
            // the same rule holds in the Row overload.
            doc.addField(k, DateUtils.solrFormat((Date) v1));
        }
        // boxed primitives and strings
        else if (v1.getClass().getName().startsWith("java.lang.")) {
            doc.addField(k, v1);
        } else {
            // Any remaining object is converted to a Map by Jackson and copied, so for example a
            // bean's properties become top-level fields.
            Map<?,?> map = mapper.convertValue(v1, Map.class);
            AggregatableUtils.copy(map, doc);
        }
    }

    /**
     * Flattens a Row into doc, skipping null fields. Nested Rows recurse with the field name as
     * prefix, so a struct user{name:"a"} becomes the field "user.name". Java collections, Scala
     * iterables and arrays add each element under the same name.
     */
    public static void toAggregatable(Row row, Aggregatable doc, String prefix) {
        StructType schema = row.schema();
        for (StructField f : schema.fields()) {
            String fname = f.name();
            int fieldIndex = row.fieldIndex(fname);
            Object val = row.isNullAt(fieldIndex) ? null : row.get(fieldIndex);

            if (val==null) continue;

            if (prefix!=null) {
                fname = prefix+"."+fname;
            }

            if (val instanceof Row) {
                toAggregatable((Row)val, doc, fname);
            } else if (val instanceof java.util.Collection) {
                for (Object v : (java.util.Collection)val) {
                    doc.addField(fname, v);
                }
            } else if (val instanceof scala.collection.Iterable) {
                Iterator iter = ((scala.collection.Iterable)val).iterator();
                while(iter.hasNext()) {
                    Object v = iter.next();
                    doc.addField(fname, v);
                }
            } else if (val.getClass().isArray()) {
                for (Object v : (Object[]) val) {
                    doc.addField(fname, v);
                }
            } else if (val instanceof Date) {
                doc.addField(fname, DateUtils.solrFormat((Date) val));
            } else {
                doc.addField(fname, val);
            }
        }
    }

    /**
     * Splits input by tags of the form "field" or "field:value", split at the first ':' so a value
     * may contain ':'. With both tags null the result is a one-element array holding input;
     * otherwise it holds two lazily filtered RDDs. Values are compared as strings, so the tag
     * "n:5" matches the number 5. For example, tagA="type:click" with tagB null gives A =
     * documents whose first type value is "click", and B = documents where type is missing or
     * differs. When both tags are given, each side uses only its own tag, so the two sides can
     * overlap or leave documents out.
     */
    public static JavaRDD<Aggregatable>[] splitByTag(JavaRDD<Aggregatable> input,
                                                     String tagA,
                                                     String tagB)
    {
        if (tagA==null && tagB==null) {
            return new JavaRDD[]{input};
        }
        String tagAValue = null;
        String tagAField = null;
        if (tagA!=null) {
            int pos = tagA.indexOf(':');
            if (pos!=-1) {
                tagAValue = tagA.substring(pos+1);
                tagAField = tagA.substring(0,pos);
            } else {
                tagAField = tagA;
            }
        }
        String tagBValue = null;
        String tagBField = null;
        if (tagB!=null) {
            int pos = tagB.indexOf(':');
            if (pos!=-1) {
                tagBValue = tagB.substring(pos+1);
                tagBField = tagB.substring(0,pos);
            } else {
                tagBField = tagB;
            }
        }
        // Final copies are needed because the anonymous filter functions capture these values.
        final String tagAField2 = tagAField;
        final String tagAValue2 = tagAValue;
        final String tagBField2 = tagBField;
        final String tagBValue2 = tagBValue;

        JavaRDD<Aggregatable> inputA = input.filter(new Function<Aggregatable, Boolean>() {
            @Override
            public Boolean call(Aggregatable v1) throws Exception {

                if (tagAField2!=null) {
                    Object o = v1.getFirstFieldValue(tagAField2);
                    if (o!=null) {
                        if (tagAValue2!=null) {
                            return tagAValue2.equals(String.valueOf(o));
                        } else {
                            return Boolean.TRUE;
                        }
                    } else {
                        return Boolean.FALSE;
                    }
                }
                else if (tagBField2!=null) {
                    Object o = v1.getFirstFieldValue(tagBField2);
                    if (o!=null) {
                        if (tagBValue2!=null) {
                            return !tagBValue2.equals(String.valueOf(o));
                        } else {
                            return Boolean.FALSE;
                        }
                    } else {
                        return Boolean.TRUE;
                    }
                } else {
                    return Boolean.FALSE;
                }
            }
        });
        JavaRDD<Aggregatable> inputB = input.filter(new Function<Aggregatable, Boolean>() {
            @Override
            public Boolean call(Aggregatable v1) throws Exception {
                if (tagBField2!=null) {
                    Object o = v1.getFirstFieldValue(tagBField2);
                    if (o!=null) {
                        if (tagBValue2!=null) {
                            return tagBValue2.equals(String.valueOf(o));
                        } else {
                            return Boolean.TRUE;
                        }
                    } else {
                        return Boolean.FALSE;
                    }
                }
                else if (tagAField2!=null) {
                    Object o = v1.getFirstFieldValue(tagAField2);
                    if (o!=null) {
                        if (tagAValue2!=null) {
                            return !tagAValue2.equals(String.valueOf(o));
                        } else {
                            return Boolean.FALSE;
                        }
                    } else {
                        return Boolean.TRUE;
                    }
                } else {
                    return Boolean.FALSE;
                }
            }
        });
        return new JavaRDD[]{inputA,inputB};
    }

}
