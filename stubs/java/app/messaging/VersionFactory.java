// Stand-in for Firebase's library-version component factory (a lambda inside
// com.google.firebase.platforminfo.LibraryVersionComponent), used by
// app.support.ServiceUtils.
package app.messaging;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.platforminfo.LibraryVersionComponent;

import app.info.LibraryInfo;

public final class VersionFactory implements ComponentFactory<LibraryInfo> {
    public final int kind;
    public final String name;
    public final LibraryVersionComponent.VersionExtractor<Context> reader;

    public VersionFactory(int kind, String name, LibraryVersionComponent.VersionExtractor<Context> reader) {
        this.kind = kind;
        this.name = name;
        this.reader = reader;
    }

    @Override
    public LibraryInfo create(ComponentContainer container) {
        return new LibraryInfo(name, reader.extract(container.get(Context.class)));
    }
}
