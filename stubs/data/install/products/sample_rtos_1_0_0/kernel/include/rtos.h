/* rtos.h: Sample RTOS Kernel 1.0.0 */
#ifndef RTOS_H
#define RTOS_H
#define RTOS_VERSION 10000
void rtos_start(void);
#endif
