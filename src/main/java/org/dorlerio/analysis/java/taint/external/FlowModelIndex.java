/*
 * Indexes flow and sink models for lookup by a called method and caches each lookup. For each
 * model kind, build sorts every model into one of two maps: models not marked for subtypes are
 * keyed by "type#method", and subtype models by type alone. findFlowModels and findSinkModels
 * share one procedure. They compute the "type#method" key and return a cached list if there is
 * one. Otherwise they collect exact matches, then subtype models on the declaring type or any
 * supertype with the same method name, and cache the read-only result. The four index maps are
 * only read after build, so the caches are the only state that changes.
 */
package org.dorlerio.analysis.java.taint.external;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.java.tree.JavaType;

/**
 * Lombok generates a private constructor over the four final fields without initializers, in
 * declaration order: exact flow, subtype flow, exact sink, subtype sink. The caches have
 * initializers and are left out, so build must pass the maps in exactly this order.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class FlowModelIndex {
    private final Map<String, List<MethodFlowModel>> exactFlowIndex;
    /**
     * Subtype maps are keyed by type name alone because the method name is compared during lookup,
     * after the supertypes have been walked.
     */
    private final Map<String, List<MethodFlowModel>> subtypeFlowIndex;
    private final Map<String, List<MethodSinkModel>> exactSinkIndex;
    private final Map<String, List<MethodSinkModel>> subtypeSinkIndex;

    /** Cache for flow model lookups by method. Thread-safe. */
    private final Map<String, List<MethodFlowModel>> flowCache = new ConcurrentHashMap<>();

    /** Cache for sink model lookups by method. Thread-safe. */
    private final Map<String, List<MethodSinkModel>> sinkCache = new ConcurrentHashMap<>();

    /**
     * Models sharing a key keep their input order in one list, and duplicates are kept. For
     * example, a non-subtype model for java.lang.String#concat goes under
     * "java.lang.String#concat", while a subtype model on java.util.Collection goes under
     * "java.util.Collection".
     */
    public static FlowModelIndex build(Collection<MethodFlowModel> flowModels, Collection<MethodSinkModel> sinkModels) {
        Map<String, List<MethodFlowModel>> exactFlow = new HashMap<>();
        Map<String, List<MethodFlowModel>> subtypeFlow = new HashMap<>();

        for (MethodFlowModel model : flowModels) {
            String key = model.getFullyQualifiedTypeName() + "#" + model.getMethodName();
            if (model.isSubtypes()) {
                subtypeFlow.computeIfAbsent(model.getFullyQualifiedTypeName(), k -> new ArrayList<>()).add(model);
            } else {
                exactFlow.computeIfAbsent(key, k -> new ArrayList<>()).add(model);
            }
        }

        Map<String, List<MethodSinkModel>> exactSink = new HashMap<>();
        Map<String, List<MethodSinkModel>> subtypeSink = new HashMap<>();

        for (MethodSinkModel model : sinkModels) {
            String key = model.getFullyQualifiedTypeName() + "#" + model.getMethodName();
            if (model.isSubtypes()) {
                subtypeSink.computeIfAbsent(model.getFullyQualifiedTypeName(), k -> new ArrayList<>()).add(model);
            } else {
                exactSink.computeIfAbsent(key, k -> new ArrayList<>()).add(model);
            }
        }

        return new FlowModelIndex(exactFlow, subtypeFlow, exactSink, subtypeSink);
    }

    /**
     * Find flow models for a method, checking both exact matches and subtype matches.
     * Results are cached. Thread-safe.
     */
    public List<MethodFlowModel> findFlowModels(JavaType.@Nullable Method method) {
        // A null method gets an empty list without touching the cache.
        if (method == null) {
            return Collections.emptyList();
        }

        // The key ignores parameter types, so all overloads of a name share one entry and one
        // result, e.g. "java.lang.StringBuilder#append". Constructors are looked up under their
        // constructor name.
        String methodName = modelMethodName(method);
        String cacheKey = method.getDeclaringType().getFullyQualifiedName() + "#" + methodName;
        // Because get and put are separate calls, two threads missing on the same key may both
        // compute the result. Both build the same contents from the read-only indexes, and the
        // later put replaces the earlier one.
        List<MethodFlowModel> cached = flowCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        List<MethodFlowModel> result = new ArrayList<>();

        List<MethodFlowModel> exactMatches = exactFlowIndex.get(cacheKey);
        if (exactMatches != null) {
            result.addAll(exactMatches);
        }

        // The declaring type is in this set too, so subtype models on the declaring type itself
        // also match. For example, for ArrayList#add, a subtype model on java.util.List named
        // "add" is found once List appears in the collected supertypes.
        Set<String> supertypes = collectSupertypes(method.getDeclaringType());
        for (String supertype : supertypes) {
            List<MethodFlowModel> subtypeModels = subtypeFlowIndex.get(supertype);
            if (subtypeModels != null) {
                for (MethodFlowModel model : subtypeModels) {
                    // The comparison uses the modelMethodName result, so constructors match
                    // subtype models under the constructor name, just as in the exact key.
                    if (model.getMethodName().equals(methodName)) {
                        result.add(model);
                    }
                }
            }
        }

        // Empty results are cached as well, so a method with no models is resolved only once per
        // key, and callers cannot modify the shared list.
        List<MethodFlowModel> immutableResult = Collections.unmodifiableList(result);
        flowCache.put(cacheKey, immutableResult);
        return immutableResult;
    }

    /**
     * Find sink models for a method, checking both exact matches and subtype matches.
     * Results are cached. Thread-safe.
     */
    public List<MethodSinkModel> findSinkModels(JavaType.@Nullable Method method) {
        if (method == null) {
            return Collections.emptyList();
        }

        // Constructors are looked up under their constructor name.
        String methodName = modelMethodName(method);
        // Uses the same key format as the flow lookup but a separate cache, so a method's flow and
        // sink results are computed and stored independently.
        String cacheKey = method.getDeclaringType().getFullyQualifiedName() + "#" + methodName;
        List<MethodSinkModel> cached = sinkCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        List<MethodSinkModel> result = new ArrayList<>();

        List<MethodSinkModel> exactMatches = exactSinkIndex.get(cacheKey);
        if (exactMatches != null) {
            result.addAll(exactMatches);
        }

        Set<String> supertypes = collectSupertypes(method.getDeclaringType());
        for (String supertype : supertypes) {
            List<MethodSinkModel> subtypeModels = subtypeSinkIndex.get(supertype);
            if (subtypeModels != null) {
                for (MethodSinkModel model : subtypeModels) {
                    if (model.getMethodName().equals(methodName)) {
                        result.add(model);
                    }
                }
            }
        }

        List<MethodSinkModel> immutableResult = Collections.unmodifiableList(result);
        sinkCache.put(cacheKey, immutableResult);
        return immutableResult;
    }

    /**
     * Name to look up in the flow and sink models: the constructor name for constructors when it
     * is known, otherwise the method's name.
     */
    static String modelMethodName(JavaType.Method method) {
        // When a constructor's name is null, the method falls back to getName(), so the lookup key
        // still gets a method part.
        if (method.isConstructor()) {
            String constructorName = method.getConstructorName();
            if (constructorName != null) {
                return constructorName;
            }
        }
        return method.getName();
    }

    private Set<String> collectSupertypes(JavaType type) {
        Set<String> supertypes = new HashSet<>();
        // Only fully qualified types add their own name. For other types, the set holds only what
        // the recursive walk finds.
        if (type instanceof JavaType.FullyQualified) {
            supertypes.add(((JavaType.FullyQualified) type).getFullyQualifiedName());
        }
        collectSupertypesRecursive(type, supertypes);
        return supertypes;
    }

    private void collectSupertypesRecursive(JavaType type, Set<String> supertypes) {
        // Only a JavaType.Class is expanded; any other type ends this branch of the walk.
        if (type instanceof JavaType.Class) {
            JavaType.Class clazz = (JavaType.Class) type;
            JavaType.@Nullable FullyQualified superClass = clazz.getSupertype();
            if (superClass != null) {
                supertypes.add(superClass.getFullyQualifiedName());
                // The walk recurses up the superclass chain without checking whether a name was
                // already seen. The set keeps each name once, so an interface reached through both
                // a class and its superclass is listed a single time.
                collectSupertypesRecursive(superClass, supertypes);
            }
            for (JavaType.FullyQualified iface : clazz.getInterfaces()) {
                supertypes.add(iface.getFullyQualifiedName());
                collectSupertypesRecursive(iface, supertypes);
            }
        }
    }
}
