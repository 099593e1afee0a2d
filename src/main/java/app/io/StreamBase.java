package app.io;

abstract class StreamBase extends DrawConfig {
}
