package com.guicedee.vertx;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.name.Named;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;
import com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.module.ModuleReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * Stand-in: creates and binds the Vertx, and scans the modules that IGuiceScanModuleInclusions name for named
 * publisher fields (each bound under its field's type and name) and event definitions (consumed by
 * VertxConsumersPostStartup). Custom message types travel through a local codec.
 */
public class VertxModule extends AbstractModule implements IGuiceModule<VertxModule> {
    static final List<Method> eventDefinitions = new ArrayList<>();
    private final Set<Class<?>> codecTypes = new HashSet<>();

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void configure() {
        Vertx vertx = Vertx.vertx();
        bind(Vertx.class).toInstance(vertx);
        Set<Key<?>> publishers = new HashSet<>();
        for (Class<?> type : scannedClasses()) {
            for (Field field : type.getDeclaredFields()) {
                Named named = field.getAnnotation(Named.class);
                if (named != null && field.getType() == VertxEventPublisher.class) {
                    Key key = Key.get(field.getGenericType(), named);
                    if (publishers.add(key)) {
                        registerCodec(vertx, field.getGenericType());
                        bind(key).toInstance(new VertxEventPublisher<>(vertx, named.value()));
                    }
                }
            }
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(VertxEventDefinition.class)) {
                    registerCodec(vertx, method.getGenericParameterTypes()[0]);
                    eventDefinitions.add(method);
                }
            }
        }
    }

    /**
     * Registers the local codec for the body type of a Message or VertxEventPublisher type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void registerCodec(Vertx vertx, Type holder) {
        Type body = ((ParameterizedType) holder).getActualTypeArguments()[0];
        Class<?> type = (Class<?>) (body instanceof ParameterizedType parameterized ? parameterized.getRawType() : body);
        if (!type.getName().startsWith("java.") && codecTypes.add(type)) {
            vertx.eventBus().registerDefaultCodec((Class) type, new LocalCodec(type.getName()));
        }
    }

    private static List<Class<?>> scannedClasses() {
        List<Class<?>> classes = new ArrayList<>();
        for (IGuiceScanModuleInclusions<?> inclusions : ServiceLoader.load(IGuiceScanModuleInclusions.class)) {
            for (String name : inclusions.includeModules()) {
                Module module = ModuleLayer.boot().findModule(name).orElseThrow();
                try (ModuleReader reader = ModuleLayer.boot().configuration().findModule(name).orElseThrow().reference().open()) {
                    reader.list()
                          .filter(resource -> resource.endsWith(".class") && !resource.endsWith("module-info.class"))
                          .map(resource -> Class.forName(module, resource.substring(0, resource.length() - 6).replace('/', '.')))
                          .forEach(classes::add);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return classes;
    }

    /**
     * Hands the same object to local consumers; nothing here leaves the process.
     */
    private record LocalCodec(String name) implements MessageCodec<Object, Object> {
        @Override
        public void encodeToWire(Buffer buffer, Object o) {
            throw new UnsupportedOperationException("Local delivery only: " + name);
        }

        @Override
        public Object decodeFromWire(int pos, Buffer buffer) {
            throw new UnsupportedOperationException("Local delivery only: " + name);
        }

        @Override
        public Object transform(Object o) {
            return o;
        }

        @Override
        public byte systemCodecID() {
            return -1;
        }
    }
}
