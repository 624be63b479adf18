package com.cytevo.advmapmaker.engine.item;

// base item in engine
public class EngineItem {
}
