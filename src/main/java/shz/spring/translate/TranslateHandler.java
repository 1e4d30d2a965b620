/*
 * Fills display-text fields in the objects that rewritten methods return. For each field that
 * carries the scheme annotation A or IsOrNot, it looks up a text and writes it into a sibling
 * field. translate first rejects values whose declared type cannot reach such fields, using has
 * and its per-instance cache. It then walks the object graph breadth-first, unpacking collections,
 * maps and arrays and queuing nested objects. The AbstractSchemeHandler decides which annotation
 * counts, and which table and target field it names.
 */
package shz.spring.translate;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import shz.core.AccessibleCacheHelp;
import shz.core.AccessibleHelp;
import shz.core.Help;
import shz.core.NullHelp;
import shz.core.ToList;
import shz.core.TypeHelp;
import shz.core.cl.ClassLoaderHelp;
import shz.core.constant.NullConstant;
import shz.core.enums.IEnum;
import shz.core.st.tst.ZTST;

@SuppressWarnings("unchecked")
public final class TranslateHandler<A extends Annotation> {
	private final AbstractSchemeHandler<A> schemeHandler;

	public TranslateHandler(AbstractSchemeHandler<A> schemeHandler) {
		this.schemeHandler = schemeHandler;
	}

	/** key: 类型文本 -> value: 是否存在目标 */
	private final ZTST HAS_CACHE = ZTST.of();

	/**
	 * True if any class name TypeHelp.getTypes yields from the text loads to a class whose fields
	 * lead to an annotated field; the answer is cached per text, so each distinct type is scanned
	 * once per handler.
	 */
	private boolean has(String type) {
		if (NullHelp.isBlank(type)) return false;
		char[] chars = type.toCharArray();
		Boolean has = HAS_CACHE.get(chars);
		if (has == null) {
			// One set spans all names of the text, so a class already scanned for an earlier name
			// is not scanned again.
			Set<Class<?>> exist = new HashSet<>();
			List<String> types = TypeHelp.getTypes(type);
			if (!types.isEmpty()) {
				for (String e : types) {
					if (has0(ClassLoaderHelp.load(e), exist)) {
						has = true;
						break;
					}
					// A later name may still set true and break.
					has = false;
				}
			} else {
				has = false;
			}
			HAS_CACHE.put(chars, has);
		}
		return has;
	}

	private boolean has0(Class<?> cls, Set<Class<?>> exist) {
		// Containers stop here and are reached only through field type arguments, so a List<User>
		// field is checked via User; adding cls before recursing ends cycles such as a type
		// holding a field of its own type.
		if (cls != null && !exist.contains(cls) && cls != Void.class && cls != void.class && !Collection.class
			.isAssignableFrom(cls) && !Map.class.isAssignableFrom(cls) && !Object[].class.isAssignableFrom(
			cls) && !AccessibleHelp.isCommon(cls)) {
			exist.add(cls);
			return AccessibleHelp.fields(cls).stream().anyMatch(field -> has0(field, exist));
		}
		return false;
	}

	private boolean has0(Field field, Set<Class<?>> exist) {
		// A field counts if it carries an annotation itself, or if its raw type or any of its type
		// arguments leads to one.
		return field.isAnnotationPresent(schemeHandler.cls) || field.isAnnotationPresent(
			IsOrNot.class) ||
			has0(TypeHelp.toClass(field.getGenericType()), exist) ||
			has0(TypeHelp.getActualTypeArguments(field.getGenericType()), exist);
	}

	private boolean has0(Type[] types, Set<Class<?>> exist) {
		for (Type type : types) {
			if (type != null) {
				if (has0(type.getTypeName(), exist)) return true;
			}
		}
		return false;
	}

	private boolean has0(String type, Set<Class<?>> exist) {
		for (String e : TypeHelp.getTypes(type)) {
			if (has0(ClassLoaderHelp.load(e), exist)) return true;
		}
		return false;
	}

	public void translate(String type, Object obj) {
		// A blank type skips the has check; a non-blank type with no annotated fields, or a value
		// that filter rejects, returns at once.
		if (
			(
				NullHelp.nonBlank(type) && !has(type)
			) || !filter(obj)
		) {
			return;
		}
		Queue<Object> queue = new LinkedList<>();
		queue.add(obj);
		// The set holds each object by identity, so cycles end, and equal but distinct objects are
		// each translated.
		Set<Object> exist = Collections.newSetFromMap(new IdentityHashMap<>());
		while (!queue.isEmpty()) {
			Object poll = queue.poll();
			if (!exist.contains(poll)) {
				exist.add(poll);
				translate0(queue, poll);
			}
		}
	}

	private boolean filter(Object obj) {
		// Empty values and common non-container types are never walked.
		if (NullHelp.isEmpty(obj)) return false;
		if (
			obj instanceof Collection ||
				obj instanceof Map ||
				obj instanceof Object[]
		) {
			return true;
		}
		Class<?> cls = obj.getClass();
		return cls != Void.class && cls != void.class && !AccessibleHelp.isCommon(cls);
	}

	private void translate0(Queue<Object> queue, Object obj) {
		//集合
		if (obj instanceof Collection) {
			Collection<?> collection = ((Collection<?>) obj);
			// Only elements that pass filter are queued.
			queue.addAll(ToList.explicitCollect(collection.stream().filter(this::filter), collection.size()));
			return;
		}
		//map
		if (obj instanceof Map) {
			Collection<?> collection = ((Map<?, ?>) obj).values();
			// Only map values are walked; keys are never translated.
			queue.addAll(ToList.explicitCollect(collection.stream().filter(this::filter), collection.size()));
			return;
		}
		//数组
		if (obj instanceof Object[]) {
			Collection<?> collection = Arrays.asList(((Object[]) obj));
			queue.addAll(ToList.explicitCollect(collection.stream().filter(this::filter), collection.size()));
			return;
		}
		//普通对象，逐字段处理
		AccessibleCacheHelp.setField(obj, (map, f) -> {
			if (Modifier.isStatic(f.getModifiers())) return NullConstant.OBJECT;
			Object value = AccessibleHelp.getField(f, obj);
			// An empty value never yields text.
			if (NullHelp.isEmpty(value)) return NullConstant.OBJECT;
			else if (
				value instanceof Collection ||
					value instanceof Map ||
					value instanceof Object[] ||
					!AccessibleHelp.isCommon(f.getType())
			) {
				// These values are queued for their own pass rather than matched, even when the
				// field is annotated.
				queue.add(value);
				return NullConstant.OBJECT;
			}
			A scheme = f.getAnnotation(schemeHandler.cls);
			if (scheme != null) {
				TranslateMap translateMap = schemeHandler.map(scheme);
				if (translateMap == null) return NullConstant.OBJECT;
				String result = null;
				// An enum class takes priority over kvs, and the first constant whose code equals
				// the value supplies the text.
				Class<? extends IEnum<?, String>> cls = translateMap.cls();
				if (cls != null) {
					IEnum<?, String>[] enumConstants = cls.getEnumConstants();
					// Null when cls is not an enum class.
					if (enumConstants == null) return NullConstant.OBJECT;
					for (IEnum<?, String> e : enumConstants) {
						if (Help.equals(value, e.getCode())) {
							result = e.getValue();
							break;
						}
					}
				} else {
					Map<?, String> kvs = translateMap.kvs();
					if (kvs == null) return NullConstant.OBJECT;
					result = kvs.get(value);
				}
				// With no match, the target field keeps its value.
				if (result == null) return NullConstant.OBJECT;
				String refFieldName = schemeHandler.refField(scheme);
				// For example, a field status writes to statusText; if that field is absent,
				// nothing is written.
				refFieldName = NullHelp.isEmpty(refFieldName) ? f.getName() + "Text" : refFieldName;
				Field refField = map.get(refFieldName);
				if (refField != null) AccessibleHelp.setField(refField, obj, result);
				return NullConstant.OBJECT;
			} else {
				IsOrNot isOrNot = f.getAnnotation(IsOrNot.class);
				if (isOrNot != null) {
					String refFieldName = isOrNot.refField();
					refFieldName = NullHelp.isEmpty(refFieldName) ? f.getName() + "Text" : refFieldName;
					Field refField = map.get(refFieldName);
					if (refField != null) {
						// Help.isTrue picks between the annotation's is and not texts.
						AccessibleHelp.setField(refField, obj, Help.isTrue(value) ? isOrNot.is() : isOrNot.not());
					}
				}
				return NullConstant.OBJECT;
			}
		});
	}

}
