package com.ixsadex.fusion.service.connector;

import com.google.common.base.Strings;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.fusion.schema.BaseSchemaValidator;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaWalker;
import com.ixsadex.fusion.schema.types.ObjectType;
import com.ixsadex.fusion.schema.types.StringType;

import java.util.HashMap;
import java.util.Map;

/**
 * Walks the Config object to find any fields that are marked as protected strings in the schema
 * and applies the specified operation to each node (encrypt, decrypt, or redact)
 */
public class ProtectedStringsVisitors {

	private enum OPERATION {ENCRYPT, DECRYPT, REDACT}	
	
	/**
	 * Mutates configurable in place and returns the same instance.
	 */
	public static <T extends Model> T encrypt(final StringEncryptor encryptor, T configurable, ObjectType schema) {
		try {
			visitAndUpdate(OPERATION.ENCRYPT, null, encryptor, configurable, schema);
			return configurable;
		} catch (Exception e) {
			String errorMsg = String.format("Failed to encrypt configuration");
			throw new RuntimeException(errorMsg);
		}		
	}
			
	public static <T extends Model> T decrypt(final StringDecryptor decryptor, T configurable, ObjectType schema) {
		try {
			visitAndUpdate(OPERATION.DECRYPT, decryptor, null, configurable, schema);
			return configurable;
		} catch (Exception e) {
			String errorMsg = String.format("Failed to decrypt configuration");
			throw new RuntimeException(errorMsg);
		}
	}

	public static <T extends Model> T redact(T configurable, ObjectType schema) {
		// Replaces every non-null string whose schema is marked encrypted with the placeholder.
		// Null values are left as they are.
		return visitAndUpdate(OPERATION.REDACT, null, null, configurable, schema);
	}

	/**	 
	 * Manages updates where protected fields still hold the redaction placeholder
	 */
	public static <T extends Model> T handleUpdate(T newConfig, T oldConfig, ObjectType schema) {
			
		//
		// Step 1: collect the set of protected nodes in the schema, saved by their Fully Qualified Name
		//
		Map<String, SchemaWalker.Node> newConfiguration = collectProtectedFields(newConfig, schema);
		// Both maps are keyed by the field's full dotted name and hold the field's parent node,
		// not the string node itself.
		Map<String, SchemaWalker.Node> oldConfiguration = collectProtectedFields(oldConfig, schema);
		
		//
		// Step 2: check for any redacted fields and save any non-redacted values
		//
		for (String key : newConfiguration.keySet()) {
			// no match on full name? this passwd doesn't exist before
			if (!oldConfiguration.containsKey(key)) {				
				continue;
			}

			// The last path segment is the key inside the parent map, e.g. "auth.password" gives
			// "password".
			String [] pathElements = key.split("\\.");
			String fieldName = pathElements[pathElements.length - 1];

			// assumes this node is a parent node containing an object like:
			//    'user' : 'some-username',
			//    'password' : 'xXx-Redacted-xXx'
			SchemaWalker.Node<?> newNode = newConfiguration.get(key);
			if (newNode.getData() instanceof Map) {

				Map newParentData = (Map) newNode.getData();
				String fieldValue = (String) newParentData.get(fieldName);
				// Only values still equal to the placeholder are restored. Any other value is a
				// newly entered secret and is kept.
				if (fieldValue.equals("xXx-Redacted-xXx")) {
					SchemaWalker.Node<?> oldNode = oldConfiguration.get(key);
					Map oldParentData = (Map) oldNode.getData();
					String oldFieldValue = (String) oldParentData.get(fieldName);
					// If the old config held no value, the placeholder is removed so it is never
					// stored as a secret.
					if (!Strings.isNullOrEmpty(oldFieldValue)) {
						newParentData.put(fieldName, oldFieldValue);										
					} else {
						newParentData.remove(fieldName);
					}
				}
			}												
		}

		return newConfig; // redacted fields are restored to the original value, or removed if there was none
	}
	
	// collect only the fields that are marked as 'encrypted' and are not null
	private static Map<String, SchemaWalker.Node> collectProtectedFields(Model config, ObjectType schema) {
		final Map<String, SchemaWalker.Node> protectedEntries = new HashMap<>();
		SchemaWalker.Visitor schemaVisitor = new SchemaWalker.Visitor() {
			@Override
			public void visit(SchemaWalker.StringNode node) {
				node.getParent().getData();
				if (((StringType) (Object) node.getSchema()).isEncrypted() && node.getData() != null) {
					String fqnFieldName = BaseSchemaValidator.constructFullName((SchemaWalker.Node) node);
					protectedEntries.put(fqnFieldName, node.getParent());
				}
			}
		};
		
		// Walks the config's backing data, so later changes to the collected parent maps change
		// the config itself.
		SchemaWalker.Walker walker = new SchemaWalker.Walker(schemaVisitor, schema, config._data());
		walker.walk();
		return protectedEntries;		
	}
	
	private static <T extends Model> T visitAndUpdate(final OPERATION op, 
			                                              final StringDecryptor decryptor, 
			                                              final StringEncryptor encryptor, 
			                                              T configurable, 
			                                              ObjectType schema) 
	{		
		SchemaWalker.Visitor schemaVisitor = new SchemaWalker.Visitor() {
			@Override
			public void visit(SchemaWalker.StringNode node) {					
				Object parent = node.getParent().getData();
				// Only non-null strings whose schema is marked encrypted are rewritten; everything
				// else is untouched.
				if (((StringType) (Object) node.getSchema()).isEncrypted() && node.getData() != null) {
					try {
						String value = null;
						switch (op) {
						case DECRYPT:
							value = decryptor.decrypt(node.getData());
							break;
						case ENCRYPT:
							value = encryptor.encrypt(node.getData());
							break;
						case REDACT:
							value = "xXx-Redacted-xXx";
							break;
						}
						
						// Values are written back only into map parents. Strings under any other
						// kind of parent keep their value.
						if (node.getParent().getData() instanceof Map) {
							((Map) parent).put(node.getKey(), value);
						}
					} catch (Exception e) {
						// Any encrypt or decrypt failure aborts the walk, and fields visited
						// earlier keep their new values.
						throw new RuntimeException(e);
					}						
				}					
			}
		};
		
		SchemaWalker.Walker walker = new SchemaWalker.Walker(schemaVisitor, schema, configurable._data());
		walker.walk();		
		return configurable;
	}
}
