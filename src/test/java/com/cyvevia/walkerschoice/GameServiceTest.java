/*
 * Tests step counting through GameService. When a step counter exists, the service listens only to
 * it, reports the raw reading, and the game counts differences between readings. Without one, two
 * listeners are registered and accelerometer swings are counted as steps. MainActivity must be set
 * up before binding, and destroying the service unregisters every listener.
 */
package com.cyvevia.walkerschoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class GameServiceTest {

    private final GameState gameState = GameState.getInstance();
    private ShadowSensorManager sensors;
    private ServiceController<GameService> controller;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Resets the singleton so step totals from an earlier test do not carry over.
        gameState.reset();
    }

    /** Starts the app, which notes whether there is a step counter, then binds the service. */
    private GameService bind() {
        Robolectric.setupActivity(MainActivity.class);
        controller = Robolectric.buildService(GameService.class).create();
        GameService service = controller.get();
        // The bound binder hands back the service instance the tests call; Initialize is then
        // given the application context.
        service = ((GameService.GameServiceBinder) service.onBind(new Intent())).getService();
        service.Initialize(RuntimeEnvironment.getApplication());
        return service;
    }

    @Test
    public void stepCounterReadingsReachTheStepCount() {
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors.addSensor(counter);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        GameService service = bind();
        // The accelerometer is present too, but with a step counter it gets no listener, so there
        // is exactly one listener in total.
        assertTrue(sensors.hasListener(service, counter));
        assertEquals(1, sensors.getListeners().size());

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] {5200}).build());
        int before = gameState.getNumSteps();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] {5230}).build());
        // The service reports the raw counter value, while the game adds 5230 − 5200 = 30.
        assertEquals(5230, service.getNumSteps());
        assertEquals(30, gameState.getNumSteps() - before);

        // a restart counts from the reading at the restart, before and after the next reading
        gameState.reset();
        assertEquals(0, gameState.getNumSteps());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] {5240}).build());
        // 5240 − 5230 = 10: the reading just before the reset is the new baseline.
        assertEquals(10, gameState.getNumSteps());
    }

    @Test
    public void withoutStepCounterAccelerometerPeaksAreCountedAsSteps() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        GameService service = bind();
        // Two listeners are registered, neither of which is the service object itself.
        assertFalse(sensors.hasListener(service, accelerometer));
        assertEquals(2, sensors.getListeners().size());

        int before = gameState.getNumSteps();
        // a walk: the pull swings between 6 and 14 and back, eight times
        float[] swing = {10, 14, 10, 6};
        // 32 readings make eight cycles of the four-value swing, with g sent on all three axes.
        for (int i = 0; i < 32; i++) {
            float g = swing[i % 4];
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {g, g, g}).build(),
                    accelerometer);
        }
        // With no step counter, every game step came from the accelerometer, so the two totals
        // match.
        assertEquals(gameState.getNumAccelSteps(), gameState.getNumSteps());
        // the first swing only sets the size that the next ones must match
        assertEquals(7, gameState.getNumSteps() - before);

        controller.destroy();
        assertTrue(sensors.getListeners().isEmpty());
    }
}
