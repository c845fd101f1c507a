/* Stand-in for the Flutter embedding's message codec; nothing here encodes, messages stay in process. */
package messaging;

public interface MessageCodec {
}
