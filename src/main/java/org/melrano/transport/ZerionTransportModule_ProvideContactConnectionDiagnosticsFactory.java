/*
 * Supplies the singleton-scoped ContactConnectionDiagnostics binding by delegating to
 * ZerionTransportModule.provideContactConnectionDiagnostics. get() resolves the EventBus,
 * ContactConnectionDiagnosticsImpl and B4OnionRotation providers at call time and hands them, with
 * the module instance, to the static provider method. The singleton scope is only recorded here as
 * metadata, and this class keeps no instance between calls.
 */
package org.melrano.transport;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import org.melrano.core.api.connection.ContactConnectionDiagnostics;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.plugin.tor.B4OnionRotation;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class ZerionTransportModule_ProvideContactConnectionDiagnosticsFactory implements Factory<ContactConnectionDiagnostics> {
  private final ZerionTransportModule module;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<ContactConnectionDiagnosticsImpl> diagnosticsProvider;

  private final Provider<B4OnionRotation> rotationProvider;

  public ZerionTransportModule_ProvideContactConnectionDiagnosticsFactory(
      ZerionTransportModule module, Provider<EventBus> eventBusProvider,
      Provider<ContactConnectionDiagnosticsImpl> diagnosticsProvider,
      Provider<B4OnionRotation> rotationProvider) {
    this.module = module;
    this.eventBusProvider = eventBusProvider;
    this.diagnosticsProvider = diagnosticsProvider;
    this.rotationProvider = rotationProvider;
  }

  @Override
  public ContactConnectionDiagnostics get() {
    // Each call asks every provider again, in argument order. Whether those calls return shared
    // instances depends on their own bindings, not on this class.
    return provideContactConnectionDiagnostics(module, eventBusProvider.get(), diagnosticsProvider.get(), rotationProvider.get());
  }

  public static ZerionTransportModule_ProvideContactConnectionDiagnosticsFactory create(
      ZerionTransportModule module, Provider<EventBus> eventBusProvider,
      Provider<ContactConnectionDiagnosticsImpl> diagnosticsProvider,
      Provider<B4OnionRotation> rotationProvider) {
    return new ZerionTransportModule_ProvideContactConnectionDiagnosticsFactory(module, eventBusProvider, diagnosticsProvider, rotationProvider);
  }

  public static ContactConnectionDiagnostics provideContactConnectionDiagnostics(
      ZerionTransportModule instance, EventBus eventBus,
      ContactConnectionDiagnosticsImpl diagnostics, B4OnionRotation rotation) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null. A
    // bad binding therefore fails at injection time rather than later inside a caller.
    return Preconditions.checkNotNullFromProvides(instance.provideContactConnectionDiagnostics(eventBus, diagnostics, rotation));
  }
}
